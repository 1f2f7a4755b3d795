/*
 * Immutable pair of a number prefix string and an Invoice. Instances are created only through the
 * static factory of, and both references are checked for null on construction.
 */
package de.minerel.erp.service.model.internal.quotation;

import de.minerel.erp.service.model.jpa.invoice.Invoice;

import lombok.NonNull;

public class ER2InvoiceInputBucket {

    @NonNull
    private final String stageOrEntityNumberPrefix;
    @NonNull
    private final Invoice invoice;

    /**
     * The constructor is private, so of() is the only way in. Lombok inserts null checks for both
     * parameters, which throw NullPointerException.
     */
    private ER2InvoiceInputBucket(@NonNull final String stageOrEntityNumberPrefix,
            @NonNull final Invoice invoice) {
        this.stageOrEntityNumberPrefix = stageOrEntityNumberPrefix;
        this.invoice = invoice;
    }

    /**
     * Each call creates a new instance. Nothing is cached or deduplicated.
     */
    public static ER2InvoiceInputBucket of(@NonNull final String stageOrEntityNumberPrefix,
            @NonNull final Invoice invoice) {
        return new ER2InvoiceInputBucket(stageOrEntityNumberPrefix, invoice);
    }

    @NonNull
    public String getStageOrEntityNumberPrefix() {
        return stageOrEntityNumberPrefix;
    }

    @NonNull
    public Invoice getInvoice() {
        return invoice;
    }

}
