/*
 * Entity for one stage's wage amounts inside a payroll month snapshot; it owns the
 * payroll_month_snap_shot_id key behind PayrollMonthSnapShot.snapShotItems and references the
 * stage as a Quotation. As with the snapshot, Lombok's callSuper equality reduces to instance
 * identity.
 */
package de.minerel.erp.service.model.jpa.employee.payroll;

import de.minerel.erp.service.model.jpa.EntityBase;
import de.minerel.erp.service.model.jpa.quotation.Quotation;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.math.BigDecimal;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The wage figures of one stage within a payroll month snapshot.
 */
@Entity(name = "PayrollMonthSnapShotItem")
@Table(name = "PAYROLL_MONTH_SNAP_SHOT_ITEM")
@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class PayrollMonthSnapShotItem extends EntityBase {

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "PAYROLL_MONTH_SNAP_SHOT_ITEM_SEQ")
    @SequenceGenerator(sequenceName = "PAYROLL_MONTH_SNAP_SHOT_ITEM_SEQ", allocationSize = 1, name = "PAYROLL_MONTH_SNAP_SHOT_ITEM_SEQ")
    private Long id;

    /**
     * Both links are optional and eagerly fetched by JPA default, so loading an item also loads
     * its snapshot and stage; they are excluded from equals and toString.
     */
    @ManyToOne(optional = true)
    @JoinColumn(name = "payroll_month_snap_shot_id")
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    private PayrollMonthSnapShot payrollMonthSnapShot;

    @ManyToOne(optional = true)
    @JoinColumn(name = "stage_id")
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    private Quotation stage;

    /**
     * All four amounts map to numeric columns of precision 19 and scale 2, i.e. up to 17 integer
     * digits and two decimals.
     */
    @Column(name = "amount_available", precision = 19, scale = 2)
    private BigDecimal amountAvailable;

    @Column(name = "amount_available_wo_this_month", precision = 19, scale = 2)
    private BigDecimal amountAvailableWithoutThisMonth;

    @Column(name = "amount_overall", precision = 19, scale = 2)
    private BigDecimal amountOverall;

    @Column(name = "amount_paid", precision = 19, scale = 2)
    private BigDecimal amountPaid;
}
