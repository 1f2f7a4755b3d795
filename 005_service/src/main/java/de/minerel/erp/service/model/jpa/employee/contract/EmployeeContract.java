/*
 * Persists one employment contract row. The row links an optional user, an optional labor union
 * contract and wage group, and an optional hourly wage outside the tariff, with begin and end
 * dates. Identity follows the database id. Hibernate proxies compare equal to their loaded entity,
 * and the hash code stays fixed before and after the id is assigned.
 */
package de.minerel.erp.service.model.jpa.employee.contract;

import de.minerel.erp.service.model.jpa.EntityBase;
import de.minerel.erp.service.model.jpa.user.User;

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

@Entity(name = "EmployeeContract")
@Table(name = "EMPLOYEE_CONTRACT")
@Getter
@Setter
@ToString
public class EmployeeContract extends EntityBase
{
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "EMPLOYEE_CONTRACT_SEQ")
    @SequenceGenerator(sequenceName = "EMPLOYEE_CONTRACT_SEQ", allocationSize = 1, name = "EMPLOYEE_CONTRACT_SEQ")
    private Long id;

    @JoinColumn(name = "user_id")
    @ManyToOne(fetch = FetchType.LAZY, optional = true)
    @ToString.Exclude
    private User user;

    @JoinColumn(name = "labor_union_contract_id")
    @ManyToOne(fetch = FetchType.LAZY, optional = true)
    @ToString.Exclude
    private LaborUnionContract laborUnionContract;

    @JoinColumn(name = "labor_union_wage_group_id")
    @ManyToOne(fetch = FetchType.LAZY, optional = true)
    @ToString.Exclude
    private LaborUnionWageGroup laborUnionWageGroup;

    // hourly wage of the employee outside of a labor union tariff
    @Column(name = "non_tariff_hourly_wage")
    private BigDecimal nonTariffHourlyWage;

    @Column(name = "VALID_BEGIN")
    private LocalDate validBegin;

    @Column(name = "VALID_END")
    private LocalDate validEnd;

    /**
     * Unsaved instances (id null) equal only themselves. Hibernate.getClass unwraps proxies, so a
     * lazy proxy and the loaded entity with the same id compare equal.
     */
    @Override
    public boolean equals(final Object o)
    {
        if (this == o)
        {
            return true;
        } else if (o == null || Hibernate.getClass(this) != Hibernate.getClass(o))
        {
            return false;
        } else
        {
            final EmployeeContract that = (EmployeeContract) o;
            return null != this.id && Objects.equals(this.id, that.getId());
        }
    }

    /**
     * Stays constant per class, so the hash cannot change when persisting assigns an id; all
     * instances share one hash bucket.
     */
    @Override
    public int hashCode()
    {
        return this.getClass().hashCode();
    }
}
