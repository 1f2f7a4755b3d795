package de.minerel.erp.service.model.internal.print.payroll;

import java.math.BigDecimal;

import lombok.Data;

/**
 * One line of the payroll slip: a wage type calculation result with the columns its payroll item
 * type allows to print.
 */
@Data
public class PayrollMonthSlipItemPrintRow {

    private Long id;
    private Integer sequenceNumber;
    private Boolean detailFlag;
    private String name;
    private String description;
    /**
     * All numeric columns are boxed and may be null, since the payroll item type decides which
     * columns print.
     */
    private BigDecimal descriptionValue;
    private BigDecimal times;
    private BigDecimal factor;
    private BigDecimal value;
    private Long laborUnionContractId;
    private String laborUnionContractName;
    private String unit;
    private Integer wageTypeNumber;
}
