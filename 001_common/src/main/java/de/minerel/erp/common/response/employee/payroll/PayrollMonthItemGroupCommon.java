package de.minerel.erp.common.response.employee.payroll;

import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;

import lombok.Data;

/**
 * Payroll month items summed up by sender, recipient, their cost centers, class, quotation and
 * remarks; children hold the finer groups.
 */
@Schema(description = "A Group of Payroll Month Items")
@Data
public class PayrollMonthItemGroupCommon {

    private Long senderUserId;
    private String senderUserFullName;
    private Integer senderUserPersonalNumber;
    private String senderUserCostCenter;

    private Long recipientUserId;
    private String recipientUserFullName;
    private Integer recipientUserPersonalNumber;
    private String recipientUserCostCenter;

    private String payrollItemClazz;
    private BigDecimal value;
    private String quotationNumber;
    private String remarks;

    private Iterable<PayrollMonthItemGroupCommon> children;
}
