package de.minerel.erp.service.model.internal.payroll;

import com.google.common.collect.Multimap;

import de.minerel.erp.service.model.jpa.employee.attendance.Attendance;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollItemType;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollMonth;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollMonthItem;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.Value;

/**
 * Input of one wage type calculator run: the payroll month, the payroll item type to compute, the
 * month's items by type, the attendances led by the employee as squad leader and the incentive
 * wages assigned to the employee in the month.
 */
@Value
@AllArgsConstructor(staticName = "of")
public class PayrollMonthCalculationBucket {

    @NonNull
    PayrollMonth payrollMonth;
    @NonNull
    PayrollItemType payrollItemType;
    /**
     * One item type can map to several month items. Guava's get returns an empty collection for a
     * type without items.
     */
    @NonNull
    Multimap<PayrollItemType, PayrollMonthItem> payrollMonthItemsByPayrollItemType;
    /**
     * Pass empty iterables, not null, when the employee led no squad or received no incentive
     * wage.
     */
    @NonNull
    Iterable<Attendance> squadLeaderAttendances;
    @NonNull
    Iterable<PayrollMonthItem> incentivePayrollMonthItems;
}
