package de.minerel.erp.service.model.internal.print.payroll;

import de.minerel.erp.service.model.jpa.employee.payroll.EPayrollItemUnit;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.Value;

/**
 * One extra line of the attendance report: the sum of a payroll item type over the released
 * payroll months of the cost center.
 */
@Value
@AllArgsConstructor(staticName = "of")
public class AttendanceReportPrintAggregationRow {

    @NonNull
    String name;
    @NonNull
    EPayrollItemUnit unit;
    /**
     * All three fields are required; pass zero when there is nothing to sum.
     */
    @NonNull
    BigDecimal value;
}
