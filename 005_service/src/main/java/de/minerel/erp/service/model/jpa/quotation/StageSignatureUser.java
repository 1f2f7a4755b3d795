/*
 * JPA entity for a row of STAGE_SIGNATURE_USER, linking one Quotation and one User lazily by
 * quotation_id and user_id. Two instances match only by a non-null database id. The hash is fixed
 * per class, so it is unaffected by the id being set on insert.
 */
package de.minerel.erp.service.model.jpa.quotation;

import de.minerel.erp.service.model.jpa.EntityBase;
import de.minerel.erp.service.model.jpa.user.User;

import jakarta.persistence.Entity;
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

@Entity( name = "StageSignatureUser" )
@Table( name = "STAGE_SIGNATURE_USER" )
public class StageSignatureUser
        extends EntityBase {

    /**
     * allocationSize 1 means each new row takes the next STAGE_SIGNATURE_USER_SEQ value directly,
     * with no block of ids held in memory.
     */
    @Id
    @GeneratedValue( strategy = GenerationType.SEQUENCE, generator = "STAGE_SIGNATURE_USER_SEQ" )
    @SequenceGenerator( sequenceName = "STAGE_SIGNATURE_USER_SEQ", allocationSize = 1,
                        name = "STAGE_SIGNATURE_USER_SEQ" )
    private Long id;

    @JoinColumn( name = "quotation_id" )
    @ManyToOne( fetch = FetchType.LAZY )
    private Quotation quotation;

    @JoinColumn( name = "user_id" )
    @ManyToOne( fetch = FetchType.LAZY )
    private User user;

    /**
     * After unwrapping proxies with Hibernate.getClass, equality needs a non-null id on this side;
     * unsaved instances are equal only to themselves.
     */
    public boolean equals( final Object o ) {
        if( this == o ) {
            return true;
        } else if( o != null && Hibernate.getClass( this ) == Hibernate.getClass( o ) ) {
            final StageSignatureUser that = (StageSignatureUser) o;
            return this.id != null && Objects.equals( this.id, that.getId() );
        } else {
            return false;
        }
    }

    /**
     * Ignores every field, giving one constant per runtime class; this keeps the hash unchanged
     * while the id goes from null to assigned.
     */
    public int hashCode() {
        return this.getClass()
                   .hashCode();
    }

    public Long getId() {
        return this.id;
    }

    public Quotation getQuotation() {
        return this.quotation;
    }

    public User getUser() {
        return this.user;
    }

    public void setId( final Long id ) {
        this.id = id;
    }

    public void setQuotation( final Quotation quotation ) {
        this.quotation = quotation;
    }

    public void setUser( final User user ) {
        this.user = user;
    }

    public String toString() {
        return "StageSignatureUser(super=" + super.toString() + ", id=" + this.getId() + ")";
    }
}
