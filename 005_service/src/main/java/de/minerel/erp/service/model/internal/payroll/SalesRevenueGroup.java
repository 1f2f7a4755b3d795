/*
 * Bundles the sender and recipient cost centers and names with a quotation number into one
 * immutable value built through of. @Data makes equals and hashCode compare all five fields, so
 * two groups with identical strings are equal and hash alike, which lets the type serve as a key
 * when grouping. Because an explicit constructor exists, @Data generates none, and since every
 * field is final it adds no setters.
 */
package de.minerel.erp.service.model.internal.payroll;

import lombok.Data;
import lombok.NonNull;

@Data
public class SalesRevenueGroup {

    @NonNull
    private final String senderCC;

    @NonNull
    private final String senderName;

    @NonNull
    private final String recipientCC;

    @NonNull
    private final String recipientName;

    @NonNull
    private final String quotationNumber;

    private SalesRevenueGroup(@NonNull final String senderCC,
                              @NonNull final String senderName,
                              @NonNull final String recipientCC,
                              @NonNull final String recipientName,
                              @NonNull final String quotationNumber) {
        this.senderCC = senderCC;
        this.senderName = senderName;
        this.recipientCC = recipientCC;
        this.recipientName = recipientName;
        this.quotationNumber = quotationNumber;
    }

    /**
     * A null for any argument throws a NullPointerException before construction.
     */
    public static SalesRevenueGroup of(@NonNull final String senderCC,
                                       @NonNull final String senderName,
                                       @NonNull final String recipientCC,
                                       @NonNull final String recipientName,
                                       @NonNull final String quotationNumber) {
        return new SalesRevenueGroup(senderCC,
                                     senderName,
                                     recipientCC,
                                     recipientName,
                                     quotationNumber);
    }

}
