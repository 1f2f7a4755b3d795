/*
 * Maps one row of PAYROLL_ITEM_TYPE to a JPA entity holding a payroll item's unit, name, value,
 * wage type and many flags that steer printing, SBS export and report handling. It can also link
 * to an optional labor union contract and to another item type. Lombok generates the accessors and
 * toString. Identity rests only on the database id, with equals that sees through Hibernate
 * proxies.
 */
package de.minerel.erp.service.model.jpa.employee.payroll;

import de.minerel.erp.service.helper.NullStringConverter;
import de.minerel.erp.service.model.internal.employee.payroll.EDurationType;
import de.minerel.erp.service.model.internal.employee.payroll.EWageAccountOn;
import de.minerel.erp.service.model.internal.employee.payroll.EWageTypeCalculationResultType;
import de.minerel.erp.service.model.jpa.EntityBase;
import de.minerel.erp.service.model.jpa.employee.contract.LaborUnionContract;
import de.minerel.erp.service.service.calculator.wagetype.EWageType;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.hibernate.Hibernate;

/**
 * The entity name is given explicitly, so queries keep using PayrollItemType even if the class is
 * renamed.
 */
@Entity(name = "PayrollItemType")
@Table(name = "PAYROLL_ITEM_TYPE")
@Getter
@Setter
@ToString(callSuper = true)
public class PayrollItemType extends EntityBase {

    /**
     * With allocationSize 1, each insert takes exactly one value from the sequence instead of
     * reserving a block, so ids stay consecutive per call.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "PAYROLL_ITEM_TYPE_SEQ")
    @SequenceGenerator(
            sequenceName = "PAYROLL_ITEM_TYPE_SEQ",
            allocationSize = 1, name = "PAYROLL_ITEM_TYPE_SEQ")
    private Long id;

    /**
     * May be null because the join is optional; it is excluded from toString so printing an item
     * does not load or print the contract.
     */
    @ToString.Exclude
    @JoinColumn(name = "labor_union_contract_id")
    @ManyToOne(optional = true)
    private LaborUnionContract laborUnionContract;

    /**
     * Enums are stored by constant name, so renaming a constant leaves existing rows unreadable,
     * and names longer than 50 characters do not fit the column.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "unit", length = 50)
    private EPayrollItemUnit unit;

    /**
     * Both text columns pass through NullStringConverter on read and write.
     */
    @Column(name = "name", length = 50)
    @Convert(converter = NullStringConverter.class)
    private String name;

    @Column(name = "description", length = 200)
    @Convert(converter = NullStringConverter.class)
    private String description;

    @Column(name = "value")
    private BigDecimal value;

    /**
     * The flags use Boolean wrappers, so a NULL column arrives as null and callers must handle
     * that case, not only true or false.
     */
    @Column(name = "flag_visible_in_selection")
    private Boolean flagVisibleInSelection;

    @Enumerated(EnumType.STRING)
    @Column(name = "wage_type", length = 50)
    private EWageType wageType;

    @Column(name = "wage_type_number")
    private Integer wageTypeNumber;

    @Column(name = "flag_deduct_from_wage")
    private Boolean flagDeductFromWage;

    /**
     * A self-reference to another row of this table, fetched eagerly; it is left out of toString
     * so a chain or cycle of references cannot recurse.
     */
    @ToString.Exclude
    @JoinColumn(name = "sbs_value_payroll_item_type_id")
    @ManyToOne(fetch = FetchType.EAGER)
    private PayrollItemType sbsValuePayrollItemType;

    @Column(name = "sequential_number")
    private Integer sequentialNumber;

    @Column(name = "flag_print_row")
    private Boolean flagPrintRow;

    @Column(name = "flag_print_times")
    private Boolean flagPrintTimes;

    @Column(name = "flag_print_factor")
    private Boolean flagPrintFactor;

    @Column(name = "flag_print_value")
    private Boolean flagPrintValue;

    @Column(name = "flag_print_detail_times")
    private Boolean flagPrintDetailTimes;

    @Column(name = "flag_print_detail_factor")
    private Boolean flagPrintDetailFactor;

    @Column(name = "flag_print_detail_value")
    private Boolean flagPrintDetailValue;

    @Column(name = "flag_sbs_export_times")
    private Boolean flagSBSExportTimes;

    @Column(name = "flag_sbs_export_factor")
    private Boolean flagSBSExportFactor;

    @Column(name = "flag_sbs_export_value")
    private Boolean flagSBSExportValue;

    @Column(name = "flag_attendance_report_agg")
    private Boolean flagAttendanceReportAggregation;

    /**
     * Export and print each carry their own calculation result type, so one item can be computed
     * differently per output.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "sbs_wage_calc_type")
    private EWageTypeCalculationResultType sbsExportWageTypeCalculationResultType;

    @Enumerated(EnumType.STRING)
    @Column(name = "print_wage_calc_type")
    private EWageTypeCalculationResultType printWageTypeCalculationResultType;

    @Enumerated(EnumType.STRING)
    @Column(name = "sbs_wage_account_on")
    private EWageAccountOn sbsWageAccountOn;

    @Enumerated(EnumType.STRING)
    @Column(name = "sbs_duration_output_type")
    private EDurationType sbsDurationOutputType;

    @Column(name = "flag_remarks_mandatory")
    private Boolean flagRemarksMandatory;

    @Column(name = "flag_project_mandatory")
    private Boolean flagProjectMandatory;

    @Column(name = "flag_remarks_from_dictionary")
    private Boolean flagRemarksFromDictionary;

    @Column(name = "flag_monthly_report_exclude")
    private Boolean flagMonthlyReportExclude;

    @Column(name = "flag_project_based_wage_export_include")
    private Boolean flagProjectBasedWageExportInclude;

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Hibernate.getClass unwraps proxies, so a lazy proxy and the loaded entity of the same
        // class compare by id.
        if (o == null || Hibernate.getClass(this) != Hibernate.getClass(o)) {
            return false;
        }
        var that = (PayrollItemType) o;
        // A null id makes two distinct objects unequal, so unsaved entities equal only themselves.
        return getId() != null && Objects.equals(getId(), that.getId());
    }

    @Override
    public int hashCode() {
        // The hash ignores the id, so it stays the same when persist assigns an id and the entity
        // is not lost inside hash sets.
        return getClass().hashCode();
    }
}
