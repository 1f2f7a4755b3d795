package de.minerel.erp.service.model.internal.print.invoice;

import java.math.BigDecimal;

import lombok.Value;

/**
 * Name, percentage and value of one printed invoice supplement.
 */
@Value(staticConstructor = "of")
public class InvoiceSupplementMetaData {

    String name;
    /**
     * No field is checked for null or against the others.
     */
    BigDecimal percent;
    BigDecimal value;
}
