/*
 * Base for print settings: a header background colour, the enabled boolean options and the date to
 * print. Subclasses hand all three to the protected constructor, where Lombok's @NonNull checks
 * reject nulls.
 */
package de.minerel.erp.service.model.internal.print;

import com.google.common.collect.ImmutableSet;

import de.minerel.erp.service.model.internal.pdfbox.EBooleanPrintOption;

import java.awt.Color;
import java.time.LocalDate;

import lombok.NonNull;

@SuppressWarnings("WeakerAccess")
public abstract class PrintConfiguration {

    /**
     * Default set of four enabled options, held in an ImmutableSet so its entries cannot be added
     * or removed.
     */
    public static Iterable<EBooleanPrintOption> DEFAULT_BOOLEAN_PRINT_OPTIONS = ImmutableSet.of(EBooleanPrintOption.FILL_UP_TABLE_ENABLED,
            EBooleanPrintOption.FREE_FROM_DEFECTS_CHECKED, EBooleanPrintOption.WORK_IS_ACCEPTED_CHECKED, EBooleanPrintOption.PRINT_OVERALL_VALUE_ENABLED);
    private final Color headerBgColor;
    private final Iterable<EBooleanPrintOption> booleanPrintOptions;
    private final LocalDate printDate;

    protected PrintConfiguration(@NonNull final Color headerBgColor, @NonNull final Iterable<EBooleanPrintOption> booleanPrintOptions, @NonNull final LocalDate printDate) {
        this.headerBgColor = headerBgColor;
        // The iterable is kept by reference, so a mutable collection passed in stays shared with
        // the caller.
        this.booleanPrintOptions = booleanPrintOptions;
        this.printDate = printDate;
    }

    public Color getHeaderBgColor() {
        return this.headerBgColor;
    }

    public Iterable<EBooleanPrintOption> getBooleanPrintOptions() {
        return this.booleanPrintOptions;
    }

    public LocalDate getPrintDate() {
        return this.printDate;
    }
}
