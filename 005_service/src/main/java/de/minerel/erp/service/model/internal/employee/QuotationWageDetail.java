package de.minerel.erp.service.model.internal.employee;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.AllArgsConstructor;
import lombok.Value;

/**
 * The squad wage one measurement of a quotation earned in its accounting month.
 */
@Value
@AllArgsConstructor(staticName = "of")
public class QuotationWageDetail {

    /**
     * One row per measurement and month; a quotation's wage details are a list of these.
     */
    String measurementNumber;
    LocalDate accountingMonth;
    BigDecimal incentiveWageOverall;
}
