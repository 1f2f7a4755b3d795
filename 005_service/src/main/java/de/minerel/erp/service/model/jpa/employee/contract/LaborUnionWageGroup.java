/*
 * JPA entity for one wage group under a labor union contract, stored in LABOR_UNION_WAGE_GROUP. It
 * belongs to one LaborUnionContract and owns a set of LaborUnionWageGroupRate rows, whose cascade
 * and orphan removal follow this entity's lifecycle. Equality is by database id once one has been
 * assigned.
 */
package de.minerel.erp.service.model.jpa.employee.contract;

import de.minerel.erp.service.helper.NullStringConverter;
import de.minerel.erp.service.model.jpa.EntityBase;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Convert;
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

@Entity(name = "LaborUnionWageGroup")
@Table(name = "LABOR_UNION_WAGE_GROUP")
@Getter
@Setter
@ToString(callSuper = true)
public class LaborUnionWageGroup extends EntityBase {

    /**
     * allocationSize 1 makes the provider fetch a fresh sequence value for each insert instead of
     * reserving a block of ids in memory.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "LABOR_UNION_WAGE_GROUP_SEQ")
    @SequenceGenerator(
            sequenceName = "LABOR_UNION_WAGE_GROUP_SEQ",
            allocationSize = 1,
            name = "LABOR_UNION_WAGE_GROUP_SEQ")
    private Long id;

    /**
     * Lazy and left out of toString, so printing a group neither loads the contract nor follows
     * its back references.
     */
    @JoinColumn(name = "labor_union_contract_id")
    @ManyToOne(fetch = FetchType.LAZY)
    @ToString.Exclude
    private LaborUnionContract laborUnionContract;

    @Column(name = "reference_id",
            length = 50)
    private String referenceId;

    @Column(name = "name",
            length = 50)
    @Convert(converter = NullStringConverter.class)
    private String name;

    /**
     * The owning side is LaborUnionWageGroupRate.laborUnionWageGroup, so a rate must have that
     * field set to be linked. All operations cascade to the rates, and a rate removed from this
     * set is deleted.
     */
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "laborUnionWageGroup", cascade = CascadeType.ALL, orphanRemoval = true)
    @ToString.Exclude
    private Set<LaborUnionWageGroupRate> wageGroupRates;

    /**
     * Hibernate.getClass looks through lazy proxies, so a proxy and its loaded entity can compare
     * equal. An unsaved instance (null id) equals only itself.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o != null && Hibernate.getClass(this) == Hibernate.getClass(o)) {
            LaborUnionWageGroup that = (LaborUnionWageGroup) o;
            return id != null && Objects.equals(id, that.getId());
        }
        return false;
    }

    /**
     * Constant per class, so the hash does not change when persisting assigns the id while the
     * instance sits in a hash set.
     */
    @Override
    public int hashCode() {
        return getClass().hashCode();
    }
}
