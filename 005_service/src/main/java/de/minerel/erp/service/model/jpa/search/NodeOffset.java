/*
 * JPA entity for a row of NODE_OFFSET that stores a reference date-time per node name and per
 * entity class, with each of those two columns unique on its own. equals and hashCode cover every
 * field plus the EntityBase versions. EMPTY offers a shared instance with all fields null.
 */
package de.minerel.erp.service.model.jpa.search;

import de.minerel.erp.service.model.jpa.EntityBase;
import de.minerel.erp.service.model.jpa.history.type.EEntityClass;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.time.LocalDateTime;

@Entity
@Table( name = "NODE_OFFSET" )
public class NodeOffset extends EntityBase {

    /**
     * A single shared instance whose fields start null; JPA never persists static fields, and a
     * setter called on it changes it for every caller.
     */
    @Transient
    public final static NodeOffset EMPTY = new NodeOffset();

    @Id
    @GeneratedValue( strategy = GenerationType.SEQUENCE, generator = "NODE_OFFSET_SEQ" )
    @SequenceGenerator( name = "NODE_OFFSET_SEQ", sequenceName = "NODE_OFFSET_SEQ", allocationSize = 1 )
    @Column( name = "ID" )
    private Long id;

    /**
     * Unique by itself, so no two rows may hold the same node name, which is at most 50
     * characters.
     */
    @Column( name = "NODE_NAME", length = 50, unique = true )
    private String nodeName;

    /**
     * Also unique on its own, not together with NODE_NAME, so each entity class appears in at most
     * one row; it is stored as the constant name.
     */
    @Enumerated( EnumType.STRING )
    @Column( name = "ENTITY_CLAZZ", length = 50, unique = true )
    private EEntityClass entityClazz;

    @Column( name = "REFERENCE_DATE_TIME" )
    private LocalDateTime referenceDateTime;

    @Override
    @SuppressWarnings( "all" )
    public boolean equals( final Object o ) {
        if( o == this ) return true;
        if( ! (o instanceof NodeOffset) ) return false;
        final NodeOffset other = (NodeOffset) o;
        // canEqual lets a subclass that overrides it refuse equality with a plain NodeOffset,
        // which keeps equals symmetric across the hierarchy.
        if( ! other.canEqual( this ) ) return false;
        if( ! super.equals( o ) ) return false;
        final Object this_id             = this.getId();
        final Object other_id            = other.getId();
        // A field pair counts as equal when both are null or both are equal; one null and one set
        // makes the objects unequal.
        if( this_id == null ? other_id != null : ! this_id.equals( other_id ) ) return false;
        final Object this_nodeName       = this.getNodeName();
        final Object other_nodeName      = other.getNodeName();
        if( this_nodeName == null ? other_nodeName != null : ! this_nodeName.equals( other_nodeName ) )
            return false;
        final Object this_entityClazz    = this.getEntityClazz();
        final Object other_entityClazz   = other.getEntityClazz();
        if( this_entityClazz == null ? other_entityClazz != null :
            ! this_entityClazz.equals( other_entityClazz ) ) return false;
        final Object this_referenceDateTime  = this.getReferenceDateTime();
        final Object other_referenceDateTime = other.getReferenceDateTime();
        if( this_referenceDateTime == null ? other_referenceDateTime != null :
            ! this_referenceDateTime.equals( other_referenceDateTime ) ) return false;
        return true;
    }

    @SuppressWarnings( "all" )
    protected boolean canEqual( final Object other ) {
        return other instanceof NodeOffset;
    }

    @Override
    @SuppressWarnings( "all" )
    public int hashCode() {
        // Starts from the EntityBase hash and folds in each field as result*59 plus its hash, or
        // 43 for null; with base hash 0 and all fields null that is (((43)*59+43)*59+43)*59+43 =
        // 8,983,560, and larger values wrap on int overflow.
        final int PRIME = 59;
        int result      = super.hashCode();
        final Object $id            = this.getId();
        // Because the id and every column feed the hash, an instance's hash changes when persist
        // sets the id or a setter runs, so it is not found again in a hash set it was added to
        // before.
        result = result * PRIME + ($id == null ? 43 : $id.hashCode());
        final Object $nodeName      = this.getNodeName();
        result = result * PRIME + ($nodeName == null ? 43 : $nodeName.hashCode());
        final Object $entityClazz   = this.getEntityClazz();
        result = result * PRIME + ($entityClazz == null ? 43 : $entityClazz.hashCode());
        final Object $referenceDateTime = this.getReferenceDateTime();
        result = result * PRIME + ($referenceDateTime == null ? 43 : $referenceDateTime.hashCode());
        return result;
    }

    @SuppressWarnings( "all" )
    public Long getId() {
        return this.id;
    }

    @SuppressWarnings( "all" )
    public String getNodeName() {
        return this.nodeName;
    }

    @SuppressWarnings( "all" )
    public EEntityClass getEntityClazz() {
        return this.entityClazz;
    }

    @SuppressWarnings( "all" )
    public LocalDateTime getReferenceDateTime() {
        return this.referenceDateTime;
    }

    @SuppressWarnings( "all" )
    public void setId( final Long id ) {
        this.id = id;
    }

    @SuppressWarnings( "all" )
    public void setNodeName( final String nodeName ) {
        this.nodeName = nodeName;
    }

    @SuppressWarnings( "all" )
    public void setEntityClazz( final EEntityClass entityClazz ) {
        this.entityClazz = entityClazz;
    }

    @SuppressWarnings( "all" )
    public void setReferenceDateTime( final LocalDateTime referenceDateTime ) {
        this.referenceDateTime = referenceDateTime;
    }

    @Override
    @SuppressWarnings( "all" )
    public String toString() {
        // Prints the four fields only, without the EntityBase part.
        return "NodeOffset(id=" + this.getId() + ", nodeName=" + this.getNodeName() +
               ", entityClazz=" + this.getEntityClazz() + ", referenceDateTime=" + this.getReferenceDateTime() + ")";
    }
}
