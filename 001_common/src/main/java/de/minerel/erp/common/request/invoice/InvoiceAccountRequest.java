/*
 * Holds the options for accounting an invoice: an optional posting date, print flags, attachment
 * choices and footer text. Every field is nullable and has a Lombok getter and setter, and equals,
 * hashCode and toString cover all of the instance fields. The shared EMPTY instance, with every
 * field null, is what empty() returns.
 */
package de.minerel.erp.common.request.invoice;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;

import java.time.LocalDate;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Equality is value based, so any request built with the no-arg constructor and left unchanged
 * equals EMPTY, because all of its fields are null in both.
 */
@EqualsAndHashCode
@NoArgsConstructor
@ToString
public class InvoiceAccountRequest {

    /**
     * The setters are public, so a change made through EMPTY is seen by every later caller of
     * empty() and changes what EMPTY equals.
     */
    public static final InvoiceAccountRequest EMPTY = new InvoiceAccountRequest();

    /**
     * Returns the same instance on every call and never builds a new one.
     */
    public static @Nonnull InvoiceAccountRequest empty() {
        return EMPTY;
    }

    /**
     * REQUIRED affects only the generated OpenAPI schema, so the field can still be null in Java.
     */
    @Schema(accessMode = Schema.AccessMode.READ_WRITE,
            requiredMode = Schema.RequiredMode.REQUIRED,
            description = "the (override default) Posting Date",
            example = "2022-12-31")
    @Getter
    @Setter
    private @Nullable LocalDate postingDate;

    /**
     * The flags are Boolean wrappers rather than primitives, so null (not sent) stays distinct
     * from an explicit false.
     */
    @Schema(accessMode = Schema.AccessMode.READ_WRITE,
            requiredMode = Schema.RequiredMode.REQUIRED,
            description = "flag to Print 13b Paragraph")
    @Getter
    @Setter
    private @Nullable Boolean optionPrint13bParagraph;

    @Schema(accessMode = Schema.AccessMode.READ_WRITE,
            requiredMode = Schema.RequiredMode.REQUIRED,
            description = "flag to Print SubContractor Paragraph")
    @Getter
    @Setter
    private @Nullable Boolean optionPrintSubcontractorParagraph;

    @Schema(accessMode = Schema.AccessMode.READ_WRITE,
            requiredMode = Schema.RequiredMode.REQUIRED,
            description = "flag to Print Stromnetz Paragraph")
    @Getter
    @Setter
    private @Nullable Boolean optionPrintStromnetzParagraph;

    @Schema(accessMode = Schema.AccessMode.READ_WRITE,
            requiredMode = Schema.RequiredMode.REQUIRED,
            description = "flag to Print the Invoice(s) in a cumulative way")
    @Getter
    @Setter
    private @Nullable Boolean optionCumulativePrint;

    @Schema(accessMode = Schema.AccessMode.READ_WRITE,
            requiredMode = Schema.RequiredMode.REQUIRED,
            description = "flag to Print the (aggregated) Measurements below Invoice(s)")
    @Getter
    @Setter
    private @Nullable Boolean optionMeasurementPrint;

    @Schema(accessMode = Schema.AccessMode.READ_WRITE,
            requiredMode = Schema.RequiredMode.REQUIRED,
            description = "flag to Print the (aggregated / cumulative) Measurements below Invoice(s)")
    @Getter
    @Setter
    private @Nullable Boolean optionCumulativeMeasurementPrint;

    @Parameter(description = "Option changes wording of 'addendum' false = addendum / true = additional Position",
               example = "false")
    @Getter
    @Setter
    private @Nullable Boolean optionAddendumPositionWording;

    /**
     * The list is kept as a single String, and nothing in this class splits it on the commas.
     */
    @Schema(accessMode = Schema.AccessMode.READ_WRITE,
            requiredMode = Schema.RequiredMode.REQUIRED,
            description = "selected Attachments to print (comma separated list)")
    @Getter
    @Setter
    private @Nullable String attachments;

    @Schema(accessMode = Schema.AccessMode.READ_WRITE,
            requiredMode = Schema.RequiredMode.REQUIRED,
            description = "additional Attachment (custom) to print")
    @Getter
    @Setter
    private @Nullable String additionalAttachments;

    @Schema(accessMode = Schema.AccessMode.READ_WRITE,
            requiredMode = Schema.RequiredMode.REQUIRED,
            description = "additional Text to print below invoice")
    @Getter
    @Setter
    private @Nullable String footerText;

    /**
     * As a Set, it drops a repeated attachment id, and it stays null when the caller sends none.
     */
    @Schema(accessMode = Schema.AccessMode.READ_WRITE,
            requiredMode = Schema.RequiredMode.NOT_REQUIRED,
            description = "Option to Print Attachments")
    @Getter
    @Setter
    private @Nullable Set<Long> optionPrintInvoiceAttachmentIds;

}
