package de.minerel.erp.service.model.internal.employee.payroll;

import de.minerel.erp.common.request.employee.payroll.PayrollMonthUpdateItem;
import de.minerel.erp.service.model.jpa.employee.contract.LaborUnionContract;
import de.minerel.erp.service.model.jpa.employee.payroll.EPayrollMonthState;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollMonth;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollMonthItem;
import de.minerel.erp.service.model.jpa.employee.payroll.WageAccount;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.Value;

/**
 * A requested payroll month change with everything resolved for validation and merge: the update
 * buckets of attendances and of the three item classes, the employee's cost center and contract,
 * the quotation numbers asked for and available, the state after the change and the incentive
 * wages others assigned to this payroll.
 */
@Value
@AllArgsConstructor(staticName = "of")
public class PayrollMonthUpdateBucket {

    @NonNull
    PayrollMonth payrollMonth;
    /**
     * The only nullable field; check it before reading the wage account.
     */
    @Nullable
    WageAccount wageAccount;
    @NonNull
    PayrollMonthUpdateItem payrollMonthUpdateItem;
    @NonNull
    Iterable<AttendanceUpdateBucket> attendanceUpdateBuckets;
    @NonNull
    Iterable<PayrollMonthItemUpdateBucket> incentivePayrollItemsBuckets;
    @NonNull
    Iterable<PayrollMonthItemUpdateBucket> auxiliaryWagePayrollItemsBuckets;
    @NonNull
    Iterable<PayrollMonthItemUpdateBucket> wageAccountItemsUpdateBuckets;
    @NonNull
    String costCenter;
    @NonNull
    LaborUnionContract laborUnionContract;
    /**
     * The quotation numbers the request names; validate them against availableQuotationNumbers.
     */
    @NonNull
    Iterable<String> incentiveQuotationNumbers;
    @NonNull
    Iterable<String> availableQuotationNumbers;
    /**
     * The state after the change, which may differ from the state payrollMonth holds now.
     */
    @NonNull
    EPayrollMonthState payrollMonthState;
    /**
     * Incentive payments that other payroll months assigned to this one.
     */
    @NonNull
    Iterable<PayrollMonthItem> incentivePaymentsAssignedToPayroll;
}
