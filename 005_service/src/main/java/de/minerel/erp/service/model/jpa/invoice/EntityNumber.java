/*
 * Maps one row of ENTITY_NUMBER, which stores a running counter value together with a year.
 * Identity comes from the database sequence. Equality is based on that id and looks through
 * Hibernate proxies.
 */
package de.minerel.erp.service.model.jpa.invoice;

import de.minerel.erp.service.model.jpa.EntityBase;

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

@Getter
@Setter
@ToString(callSuper = true)
@Entity(name = "EntityNumber")
@Table(name = "ENTITY_NUMBER")
public class EntityNumber extends EntityBase {

    /**
     * With allocationSize 1, each new row draws exactly one value from ENTITY_NUMBER_SEQ, with no
     * block reserved in memory, so the ids match the sequence one to one.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "ENTITY_NUMBER_SEQ")
    @SequenceGenerator(
            sequenceName = "ENTITY_NUMBER_SEQ",
            allocationSize = 1,
            name = "ENTITY_NUMBER_SEQ"
    )
    private Long id;

    @Column(name = "year")
    private Integer year;

    /**
     * A Long wrapper, so the value can be null until it is set.
     */
    @Column(name = "current_value")
    private Long currentValue;

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Hibernate.getClass resolves a lazy proxy to its entity class, so a proxy and the loaded
        // object of the same row can compare equal.
        if (o == null || Hibernate.getClass(this) != Hibernate.getClass(o)) {
            return false;
        }
        EntityNumber that = (EntityNumber) o;
        // An entity without an id equals only itself, so two unsaved instances never count as the
        // same row.
        return getId() != null && Objects.equals(getId(), that.getId());
    }

    @Override
    public int hashCode() {
        // Does not depend on id, so the hash stays the same when persisting assigns an id, and an
        // instance already in a HashSet can still be found.
        return getClass().hashCode();
    }
}
