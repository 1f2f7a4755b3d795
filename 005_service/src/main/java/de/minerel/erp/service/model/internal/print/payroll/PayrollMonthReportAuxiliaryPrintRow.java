package de.minerel.erp.service.model.internal.print.payroll;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Value;

/**
 * One auxiliary wage line of the payroll month report: amount of the payroll item type and its
 * value.
 */
@Value
@AllArgsConstructor(staticName = "of")
public class PayrollMonthReportAuxiliaryPrintRow {

    Long fromEmployeeId;
    Integer fromEmployeePersonalNumber;
    String fromEmployeeFullName;
    String fromEmployeeCostCenter;
    Long payrollItemTypeId;
    String payrollItemTypeName;
    /**
     * The unit is kept as a plain string here, not as the EPayrollItemUnit enum.
     */
    String payrollItemTypeUnit;
    /**
     * The amount of the payroll item type and the value it results in.
     */
    BigDecimal amount;
    BigDecimal value;
    String remarks;
}
