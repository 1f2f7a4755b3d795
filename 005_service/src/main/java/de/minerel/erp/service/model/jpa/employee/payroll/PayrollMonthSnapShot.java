/*
 * Entity holding one snapshot per payroll month, linked by payroll_month_id, with wage account
 * balance and limit and a cascaded list of per-stage items. Lombok's equals calls the
 * Object.equals that EntityBase inherits first, so two distinct instances are never equal.
 */
package de.minerel.erp.service.model.jpa.employee.payroll;

import de.minerel.erp.service.model.jpa.EntityBase;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The stage wages and the wage account of a payroll month as they stood when it was released.
 */
@Entity(name = "PayrollMonthSnapShot")
@Table(name = "PAYROLL_MONTH_SNAP_SHOT")
@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class PayrollMonthSnapShot extends EntityBase {

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "PAYROLL_MONTH_SNAP_SHOT_SEQ")
    @SequenceGenerator(sequenceName = "PAYROLL_MONTH_SNAP_SHOT_SEQ", allocationSize = 1, name = "PAYROLL_MONTH_SNAP_SHOT_SEQ")
    private Long id;

    /**
     * Owning side of the one-to-one; eager by JPA default, and left out of equals, hashCode and
     * toString so they do not walk into the month.
     */
    @OneToOne
    @JoinColumn(name = "payroll_month_id")
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    private PayrollMonth payrollMonth;

    @Column(name = "wage_account_balance", precision = 19, scale = 2)
    private BigDecimal wageAccountBalance;

    @Column(name = "wage_account_limit", precision = 19, scale = 2)
    private BigDecimal wageAccountLimit;

    /**
     * Saving or deleting a snapshot cascades to its items, and an item removed from this list is
     * deleted; each item's payrollMonthSnapShot must point back here for the link to be stored.
     */
    @OneToMany(mappedBy = "payrollMonthSnapShot", cascade = CascadeType.ALL, orphanRemoval = true)
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    private List<PayrollMonthSnapShotItem> snapShotItems;
}
