package de.minerel.erp.service.model.internal.print.payroll;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.AllArgsConstructor;
import lombok.Value;

/**
 * One squad leader day of the payroll month report, with the employee led that day.
 */
@Value
@AllArgsConstructor(staticName = "of")
public class PayrollMonthReportSquadLeaderPrintRow {

    Long fromEmployeeId;
    Integer fromEmployeePersonalNumber;
    String fromEmployeeFullName;
    String fromEmployeeCostCenter;
    /**
     * One row per day led; the amount belongs to that date, not to the month.
     */
    LocalDate date;
    BigDecimal amount;
}
