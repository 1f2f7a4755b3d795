package de.minerel.erp.service.model.internal.employee;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Value;

/**
 * The wage of one stage: what its measurements earned, what was paid out of it and what is still
 * available, overall and leaving out the accounting month, this month or the payroll month.
 */
@Value
@AllArgsConstructor(staticName = "of")
public class StageWage {

    String quotationNumber;
    Long stageId;
    String stageNumber;
    String stageAlias;
    Integer stageVersion;
    String projectName;
    String projectReferenceId;
    boolean hasFuturePayments;
    /**
     * What is available is earned less paid, e.g. 1000 earned and 600 paid leave 400 overall.
     */
    BigDecimal measurementWagesSum;
    BigDecimal paidWagesSum;
    BigDecimal wageAvailableOverallSum;
    BigDecimal wageAvailableOverallWithoutAccountingMonthSum;
    BigDecimal wageAvailableOverallWithoutThisMonthSum;
    BigDecimal wageAvailableOverallWithoutPayrollMonth;
    BigDecimal amountAvailableWithoutFuturePayments;
    /**
     * One detail per measurement and accounting month, as in QuotationWageDetail.
     */
    Iterable<QuotationWageDetail> details;
}
