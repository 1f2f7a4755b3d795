/*
 * Maps the USER_COST_CENTER table as a JPA entity that ties one User, loaded lazily, to a cost
 * center string with a begin date, an end date, remarks and a nullable lead flag. Identity comes
 * only from the sequence-generated id: equals compares it, and hashCode ignores it.
 */
package de.minerel.erp.service.model.jpa.businessunit;

import de.minerel.erp.service.helper.NullStringConverter;
import de.minerel.erp.service.model.jpa.EntityBase;
import de.minerel.erp.service.model.jpa.user.User;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.time.LocalDate;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.Hibernate;

/**
 * The type UserCostCenter.
 */
@Entity ( name = "UserCostCenter" )
@Table ( name = "USER_COST_CENTER" )
@Getter
@Setter
@ToString ( callSuper = true )
@SuppressWarnings ( "unused" )
public class UserCostCenter extends EntityBase
{

    // An allocationSize of 1 makes the provider take one value from USER_COST_CENTER_SEQ for each
    // inserted row, with no ids pooled in memory.
    @Id
    @GeneratedValue ( strategy = GenerationType.SEQUENCE, generator = "USER_COST_CENTER_SEQ" )
    @SequenceGenerator ( name = "USER_COST_CENTER_SEQ", sequenceName = "USER_COST_CENTER_SEQ", allocationSize = 1 )
    private Long id;

    @Column ( name = "VALID_BEGIN" )
    private LocalDate validBegin;

    @Column ( name = "VALID_END" )
    private LocalDate validEnd;

    // Excluded from toString so that printing the entity does not reach into the lazy user.
    @ManyToOne ( fetch = FetchType.LAZY )
    @JoinColumn ( name = "user_id" )
    @ToString.Exclude
    private User user;

    @Column ( name = "cost_center", length = 15 )
    private String costCenter;

    @Convert ( converter = NullStringConverter.class )
    @Column ( name = "remarks", length = 250 )
    private String remarks;

    @Column ( name = "flag_lead" )
    private Boolean flagLead;

    @Override
    public boolean equals ( final Object o )
    {

        if ( this == o )
        {
            return true;
        }
        // Hibernate.getClass resolves a proxy to its entity class, so a lazy proxy and a loaded
        // instance of the same row pass this type check.
        if ( o == null || Hibernate.getClass ( this ) != Hibernate.getClass ( o ) )
        {
            return false;
        }
        final UserCostCenter that = (UserCostCenter) o;
        // An entity whose id is still null equals only itself, so two unsaved instances never
        // match.
        return this.id != null &&
               Objects.equals ( this.id, that.getId () );

    }

    @Override
    public int hashCode ()
    {

        // The hash is constant per class, so it stays the same when the id is assigned on persist,
        // and a stored entity keeps its HashSet bucket.
        return this.getClass ()
                   .hashCode ();

    }

}
