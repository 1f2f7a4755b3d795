/*
 * Maps one row of CONFIGURATION_GENERIC to an entity holding a default flag and a number prefix,
 * with ids drawn from CONFIGURATION_GENERIC_SEQ. Two instances are equal only when they share a
 * non-null id, and Hibernate proxies are compared by their underlying entity class.
 */
package de.minerel.erp.service.model.jpa.configuration;

import de.minerel.erp.service.model.jpa.EntityBase;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.util.Objects;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.Hibernate;

@Entity(name = "ConfigurationGeneric")
@Table(name = "CONFIGURATION_GENERIC")
@Getter
@Setter
@ToString(callSuper = true)
public class ConfigurationGeneric extends EntityBase {

    /**
     * With allocationSize 1, each insert takes exactly the next sequence value and nothing is
     * cached in memory; PROPERTY access makes the provider read and write the id through getId and
     * setId rather than the field.
     */
    @Id
    @GeneratedValue(
            strategy = GenerationType.SEQUENCE,
            generator = "CONFIGURATION_GENERIC_SEQ")
    @SequenceGenerator(
            sequenceName = "CONFIGURATION_GENERIC_SEQ",
            allocationSize = 1,
            name = "CONFIGURATION_GENERIC_SEQ")
    @Access(AccessType.PROPERTY)
    private Long id;

    @Column(name = "flag_default")
    private Boolean flagDefault;

    @Column(name = "entity_and_stage_number_prefix")
    private String entityAndStageNumberPrefix;

    @Override
    public boolean equals(final Object o) {
        if ( this == o )
        {
            return true;
        }
        // Hibernate.getClass resolves a lazy proxy to its real entity class, so a proxy and a
        // loaded instance of the same row pass this check.
        if ( o == null || Hibernate.getClass( this ) != Hibernate.getClass( o ) )
        {
            return false;
        }
        final ConfigurationGeneric entity = (ConfigurationGeneric) o;
        // An unsaved entity with a null id equals only itself, because the identity check above is
        // the only way to return true.
        return this.getId() != null && Objects.equals( this.getId(), entity.getId() );
    }

    @Override
    public int hashCode() {
        // The hash depends only on the class, so it does not change when persisting assigns the
        // id, and hashed collections still find the entity.
        return this.getClass().hashCode();
    }
}
