/*
 * JPA entity for one hourly wage rate of a LaborUnionWageGroup, stored in
 * LABOR_UNION_WAGE_GROUP_RATE with a validity range and a BigDecimal amount. It is the owning side
 * of the group's wageGroupRates collection, so the group cascades saves and deletes down to it. It
 * uses the same id-based equality scheme as the group.
 */
package de.minerel.erp.service.model.jpa.employee.contract;

import de.minerel.erp.service.model.jpa.EntityBase;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.Hibernate;

@Entity(name = "LaborUnionWageGroupRate")
@Table(name = "LABOR_UNION_WAGE_GROUP_RATE")
@Getter
@Setter
@ToString(callSuper = true)
public class LaborUnionWageGroupRate extends EntityBase {

    /**
     * Each insert takes its id straight from LABOR_UNION_WAGE_GRP_RATE_SEQ, one value per row.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "LABOR_UNION_WAGE_GRP_RATE_SEQ")
    @SequenceGenerator(
            sequenceName = "LABOR_UNION_WAGE_GRP_RATE_SEQ",
            allocationSize = 1,
            name = "LABOR_UNION_WAGE_GRP_RATE_SEQ")
    private Long id;

    /**
     * This join column is what links a rate to its group. Adding the rate only to the group's set
     * does not write the foreign key.
     */
    @JoinColumn(name = "labor_union_wage_group_id")
    @ManyToOne(fetch = FetchType.LAZY)
    @ToString.Exclude
    private LaborUnionWageGroup laborUnionWageGroup;

    @Column(name = "reference_id",
            length = 50)
    private String referenceId;

    @Column(name = "name",
            length = 50)
    private String name;

    @Column(name = "VALID_BEGIN")
    private LocalDate validBegin;

    @Column(name = "VALID_END")
    private LocalDate validEnd;

    /**
     * BigDecimal keeps the exact decimal amount for money, with no binary floating-point rounding.
     */
    @Column(name = "WAGE_RATE_PER_HOUR")
    private BigDecimal wageRatePerHour;

    /**
     * Two instances are equal only when their unproxied classes match and both carry the same
     * non-null id. Transient rates equal only themselves.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o != null && Hibernate.getClass(this) == Hibernate.getClass(o)) {
            LaborUnionWageGroupRate that = (LaborUnionWageGroupRate) o;
            return id != null && Objects.equals(id, that.getId());
        }
        return false;
    }

    /**
     * Per-class constant, so the hash stays the same across the transition from transient to
     * persisted.
     */
    @Override
    public int hashCode() {
        return getClass().hashCode();
    }
}
