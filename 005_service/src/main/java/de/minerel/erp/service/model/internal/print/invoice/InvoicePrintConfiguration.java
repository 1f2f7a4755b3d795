/*
 * Invoice print configuration that adds no state of its own; instances come only from of(), which
 * fixes the option set before handing everything to the superclass constructor.
 */
package de.minerel.erp.service.model.internal.print.invoice;

import com.google.common.collect.ImmutableSet;

import de.minerel.erp.service.model.internal.pdfbox.EBooleanPrintOption;
import de.minerel.erp.service.model.internal.print.PrintConfiguration;

import java.awt.Color;
import java.time.LocalDate;

import javax.annotation.Nonnull;

import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.ToString;

/**
 * Class to hold a configuration for printing an invoice
 */
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class InvoicePrintConfiguration extends PrintConfiguration {

    /**
     * Private, so of() is the only way in and the options always arrive as a copied set.
     */
    private InvoicePrintConfiguration(@NonNull final Color headerBgColor,
                                      @NonNull final Iterable<EBooleanPrintOption> booleanPrintOptions,
                                      @NonNull final LocalDate printDate) {
        super(headerBgColor, booleanPrintOptions, printDate);
    }

    @Nonnull
    public static InvoicePrintConfiguration of(@NonNull final Color color,
                                               @NonNull final Iterable<EBooleanPrintOption> booleanPrintOptions,
                                               @NonNull final LocalDate printDate) {
        // ImmutableSet.copyOf drops duplicate options, keeps the order in which options are first
        // seen, detaches the set from the caller's iterable and throws NullPointerException on a
        // null element.
        return new InvoicePrintConfiguration(color, ImmutableSet.copyOf(booleanPrintOptions), printDate);
    }
}
