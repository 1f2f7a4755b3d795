package de.minerel.erp.service.model.internal.print.payroll;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Value;

/**
 * One incentive wage line of the payroll month report, from sender to recipient.
 */
@Value
@AllArgsConstructor(staticName = "of")
public class PayrollMonthReportIncentivePrintRow {

    /**
     * Sender and recipient each carry id, personal number, full name and cost center. Nothing is
     * checked for null.
     */
    Long senderEmployeeId;
    Integer senderEmployeePersonalNumber;
    String senderEmployeeFullName;
    String senderEmployeeCostCenter;
    Long recipientEmployeeId;
    Integer recipientEmployeePersonalNumber;
    String recipientEmployeeFullName;
    String recipientEmployeeCostCenter;
    String quotationNumber;
    BigDecimal value;
    String remarks;
}
