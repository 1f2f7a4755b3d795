/*
 * Holds the figures and identifiers used to print one invoice. Instances are built only through
 * the static factory, which passes every value to the private all-args constructor. Most fields
 * are final; the two discounts and the two partial numbers can be replaced later through setters.
 */
package de.minerel.erp.service.model.internal.print.invoice;

import de.minerel.erp.service.model.jpa.invoice.EInvoiceState;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceType;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Optional;

import javax.annotation.Nullable;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;

@AllArgsConstructor(access = AccessLevel.PRIVATE)
@Getter
@ToString
@EqualsAndHashCode
public class InvoiceMetaData {

    @NonNull
    private final EInvoiceState invoiceState;

    @NonNull
    private final EInvoiceType invoiceType;

    @NonNull
    private final String invoiceTypeComment;

    @NonNull
    private final String invoiceNumber;

    /**
     * The invoice date is the only field allowed to be null.
     */
    @Nullable
    private final LocalDate invoiceDate;

    @NonNull
    private final BigDecimal totalValueNet;

    @NonNull
    private final BigDecimal vatPercent;

    @NonNull
    private final BigDecimal vatValue;

    @NonNull
    private final BigDecimal totalValueGross;

    @NonNull
    private final BigDecimal invoiceDueValueGross;

    @NonNull
    private final BigDecimal warrantySecurityRetentionValue;

    @NonNull
    private final BigDecimal fulfillmentSecurityRetentionValue;

    @NonNull
    private final BigDecimal fulfillmentSecurityRetentionCumulativeValue;

    @NonNull
    @Setter
    private BigDecimal generalDiscount;

    @NonNull
    @Setter
    private BigDecimal otherDiscount;

    @NonNull
    @Setter
    private Optional<Integer> internalPartialNumber;

    @NonNull
    @Setter
    private Optional<Integer> internalPartialFinalNumber;

    /**
     * The parameters are in the same order as the field declarations, and the constructor takes
     * them positionally. Reordering fields without updating this call would assign values to the
     * wrong fields of the same type.
     */
    public static InvoiceMetaData of( @NonNull final EInvoiceState invoiceState, @NonNull final EInvoiceType invoiceType,
            @NonNull final String invoiceTypeComment, @NonNull final String invoiceNumber, @Nullable final LocalDate invoiceDate,
            @NonNull final BigDecimal totalValueNet, @NonNull final BigDecimal vatPercent,
            @NonNull final BigDecimal vatValue, @NonNull final BigDecimal totalValueGross,
            @NonNull final BigDecimal invoiceDueValueGross, @NonNull final BigDecimal warrantySecurityRetentionValue,
            @NonNull final BigDecimal fulfillmentSecurityRetentionValue,
            @NonNull final BigDecimal fulfillmentSecurityRetentionCumulativeValue, @NonNull final BigDecimal generalDiscount,
            @NonNull final BigDecimal otherDiscount, @NonNull final Optional<Integer> internalPartialNumber,
            @NonNull final Optional<Integer> internalPartialFinalNumber ) {

        return new InvoiceMetaData( invoiceState, invoiceType, invoiceTypeComment, invoiceNumber, invoiceDate, totalValueNet,
                vatPercent, vatValue, totalValueGross, invoiceDueValueGross, warrantySecurityRetentionValue,
                fulfillmentSecurityRetentionValue, fulfillmentSecurityRetentionCumulativeValue, generalDiscount, otherDiscount,
                internalPartialNumber, internalPartialFinalNumber );
    }

}
