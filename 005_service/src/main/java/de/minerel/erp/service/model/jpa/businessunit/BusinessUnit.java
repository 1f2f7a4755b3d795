/*
 * Entity for one node of the business unit tree: each row names its parent via parent_id, and
 * children and userBusinessUnits are the inverse sides of those keys. Equality is by id with
 * proxy-aware class checks, replacing EntityBase's identity equality.
 */
package de.minerel.erp.service.model.jpa.businessunit;

import de.minerel.erp.service.model.jpa.EntityBase;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.util.Objects;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.Hibernate;

/**
 * A unit of the company tree; the root has no parent.
 */
@Entity(name = "BusinessUnit")
@Table(name = "BUSINESS_UNIT")
@Getter
@Setter
@ToString(callSuper = true)
public class BusinessUnit extends EntityBase {

    /**
     * allocationSize 1 fetches each id straight from the sequence, one per insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "BUSINESS_UNIT_SEQ")
    @SequenceGenerator(name = "BUSINESS_UNIT_SEQ", sequenceName = "BUSINESS_UNIT_SEQ", allocationSize = 1)
    private Long id;

    @ToString.Exclude
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "parent_id")
    private BusinessUnit parent;

    /**
     * Inverse side: adding a unit here alone writes nothing; set the child's parent to persist the
     * link.
     */
    @ToString.Exclude
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "parent")
    private Set<BusinessUnit> children;

    @Column(name = "short_name", length = 50, nullable = false)
    private String shortName;

    @Column(name = "long_name", length = 250, nullable = false)
    private String longName;

    @Column(name = "cost_center", length = 15)
    private String costCenter;

    @ToString.Exclude
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "businessUnit")
    private Set<UserBusinessUnit> userBusinessUnits;

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Hibernate.getClass unwraps lazy proxies, so a proxy and the loaded entity of the same
        // row compare equal.
        if (o == null || Hibernate.getClass(this) != Hibernate.getClass(o)) {
            return false;
        }
        final BusinessUnit that = (BusinessUnit) o;
        // Unsaved units with a null id equal only themselves.
        return this.id != null && Objects.equals(this.id, that.getId());
    }

    @Override
    public int hashCode() {
        // Constant per class, so the hash stays stable when persisting assigns the id.
        return this.getClass().hashCode();
    }
}
