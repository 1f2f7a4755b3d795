/*
 * JPA entity for one row of STAGE_PROPAGATION_ITEM, tying a QuotationPosition and an item type to
 * its parent StagePropagation, whose stage_propagation_id column this side writes. Identity goes
 * by database id with proxy classes unwrapped. The hash depends only on the class, so it survives
 * the id being assigned on persist.
 */
package de.minerel.erp.service.model.jpa.quotation;

import de.minerel.erp.service.model.jpa.EntityBase;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.util.Objects;

import org.hibernate.Hibernate;

@Entity( name = "StagePropagationItem" )
@Table( name = "STAGE_PROPAGATION_ITEM" )
public class StagePropagationItem
        extends EntityBase {

    @Id
    @GeneratedValue( strategy = GenerationType.SEQUENCE, generator = "STAGE_PROPAGATION_ITEM_SEQ" )
    @SequenceGenerator( sequenceName = "STAGE_PROPAGATION_ITEM_SEQ", allocationSize = 1,
                        name = "STAGE_PROPAGATION_ITEM_SEQ" )
    private Long id;

    /**
     * Kept as the constant name, so renaming constants in EStagePropagationItemType breaks rows
     * already stored.
     */
    @Enumerated( EnumType.STRING )
    @Column( name = "stage_propagation_item_type" )
    private EStagePropagationItemType stagePropagationItemType;

    @JoinColumn( name = "quotation_position_id" )
    @ManyToOne( fetch = FetchType.LAZY )
    private QuotationPosition position;

    /**
     * Owning side of StagePropagation.items; this field, not the parent's list, decides the stored
     * foreign key.
     */
    @JoinColumn( name = "stage_propagation_id" )
    @ManyToOne( fetch = FetchType.LAZY )
    private StagePropagation stagePropagation;

    /**
     * Hibernate.getClass unwraps lazy proxies, so a proxy and the loaded entity with the same id
     * compare equal; an item with a null id equals only itself, so two unsaved items are never
     * equal even with identical fields.
     */
    public boolean equals( final Object o ) {
        if( this == o ) {
            return true;
        } else if( o != null && Hibernate.getClass( this ) == Hibernate.getClass( o ) ) {
            final StagePropagationItem that = (StagePropagationItem) o;
            return this.id != null && Objects.equals( this.id, that.getId() );
        } else {
            return false;
        }
    }

    /**
     * Every StagePropagationItem yields the same hash, which keeps it stable when persist sets the
     * id, at the cost of putting all items in one bucket of a hash set.
     */
    public int hashCode() {
        return Hibernate.getClass( this ).hashCode();
    }

    public Long getId() {
        return this.id;
    }

    public EStagePropagationItemType getStagePropagationItemType() {
        return this.stagePropagationItemType;
    }

    public QuotationPosition getPosition() {
        return this.position;
    }

    public StagePropagation getStagePropagation() {
        return this.stagePropagation;
    }

    public void setId( final Long id ) {
        this.id = id;
    }

    public void setStagePropagationItemType( final EStagePropagationItemType stagePropagationItemType ) {
        this.stagePropagationItemType = stagePropagationItemType;
    }

    public void setPosition( final QuotationPosition position ) {
        this.position = position;
    }

    public void setStagePropagation( final StagePropagation stagePropagation ) {
        this.stagePropagation = stagePropagation;
    }

    public String toString() {
        return "StagePropagationItem(super=" + super.toString() + ", id=" + this.getId() + ", stagePropagationItemType=" + this.getStagePropagationItemType() + ")";
    }
}
