/*
 * JPA entity for a row of STAGE_RESPONSIBLE_USER that joins a Quotation to a User through two lazy
 * many-to-one links. Equality rests on the database id. The hash rests on the class alone, so it
 * does not change when persist assigns the id.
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

@Entity( name = "StageResponsibleUser" )
@Table( name = "STAGE_RESPONSIBLE_USER" )
public class StageResponsibleUser
        extends EntityBase {

    @Id
    @GeneratedValue( strategy = GenerationType.SEQUENCE, generator = "STAGE_RESPONSIBLE_USER_SEQ" )
    @SequenceGenerator( sequenceName = "STAGE_RESPONSIBLE_USER_SEQ", allocationSize = 1,
                        name = "STAGE_RESPONSIBLE_USER_SEQ" )
    private Long id;

    @JoinColumn( name = "quotation_id" )
    @ManyToOne( fetch = FetchType.LAZY )
    private Quotation quotation;

    /**
     * Both links load lazily, so reading them outside an open persistence context can fail with a
     * lazy initialization error.
     */
    @JoinColumn( name = "user_id" )
    @ManyToOne( fetch = FetchType.LAZY )
    private User user;

    /**
     * Proxies are unwrapped with Hibernate.getClass before comparing, and an instance whose id is
     * still null is equal only to itself.
     */
    public boolean equals( final Object o ) {
        if( this == o ) {
            return true;
        } else if( o != null && Hibernate.getClass( this ) == Hibernate.getClass( o ) ) {
            final StageResponsibleUser that = (StageResponsibleUser) o;
            return this.id != null && Objects.equals( this.id, that.getId() );
        } else {
            return false;
        }
    }

    /**
     * Returns one value per runtime class, independent of id, quotation and user, so it stays
     * fixed from creation through persist.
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
        return "StageResponsibleUser(super=" + super.toString() + ", id=" + this.getId() + ")";
    }
}
