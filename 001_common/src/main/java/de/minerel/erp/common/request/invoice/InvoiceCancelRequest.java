/*
 * Holds the inputs for cancelling an invoice: remarks, a debit note text, an optional cancellation
 * period override and a customer voucher flag. It follows the same pattern as the account request,
 * with a shared EMPTY instance, value-based equality and nullable fields exposed by getters and
 * setters.
 */
package de.minerel.erp.common.request.invoice;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.LocalDate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@NoArgsConstructor
@EqualsAndHashCode
@ToString
public class InvoiceCancelRequest {

    /**
     * EMPTY is a single shared instance with public setters, so any change to it is seen by every
     * caller of empty().
     */
    public static final InvoiceCancelRequest EMPTY = new InvoiceCancelRequest();

    public static @Nonnull InvoiceCancelRequest empty() {
        return EMPTY;
    }

    /**
     * required = true applies only to the OpenAPI schema, and the field may still be null in Java.
     */
    @Schema(accessMode = Schema.AccessMode.READ_WRITE,
            required = true,
            description = "remarks for cancellation")
    @Getter
    @Setter
    private @Nullable String cancellationRemarks;

    @Schema(accessMode = Schema.AccessMode.READ_WRITE,
            required = true,
            description = "debit note (e.g. on vouchers)")
    @Getter
    @Setter
    private @Nullable String cancellationDebitNote;

    /**
     * When left null, no override of the cancellation period is requested.
     */
    @Schema(accessMode = Schema.AccessMode.READ_WRITE,
            required = false,
            description = "force override of cancellation period, if set")
    @Getter
    @Setter
    private @Nullable LocalDate cancellationPeriod;

    /**
     * The schema text documents null as meaning false, but the field itself still carries null
     * unchanged.
     */
    @Schema(accessMode = Schema.AccessMode.READ_WRITE,
            required = true,
            description = "create a customer voucher (true)",
            allowableValues = "null (false)|true|false"
    )
    @Getter
    @Setter
    private @Nullable Boolean optionCreateCustomerVoucher;
}
