/*
 * Print settings for attendance reports, passing a header background color, boolean print options
 * and a print date to PrintConfiguration; instances come only from of().
 */
package de.minerel.erp.service.model.internal.print.payroll;

import com.google.common.collect.ImmutableSet;

import de.minerel.erp.service.model.internal.pdfbox.EBooleanPrintOption;
import de.minerel.erp.service.model.internal.print.PrintConfiguration;

import java.awt.Color;
import java.time.LocalDate;

import javax.annotation.Nonnull;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Both toString and equals include the PrintConfiguration state as well.
 */
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class AttendanceReportPrintConfiguration extends PrintConfiguration {

    private AttendanceReportPrintConfiguration(@lombok.NonNull final Color headerBgColor,
                                               @lombok.NonNull final Iterable<EBooleanPrintOption> booleanPrintOptions,
                                               @lombok.NonNull final LocalDate printDate) {
        super(headerBgColor, booleanPrintOptions, printDate);
    }

    public static @Nonnull AttendanceReportPrintConfiguration of(final @lombok.NonNull Color color,
                                                                 final @lombok.NonNull Iterable<EBooleanPrintOption> booleanPrintOptions,
                                                                 final @lombok.NonNull LocalDate printDate) {
        // The options are first copied into an ImmutableSet, so duplicates collapse and first-seen
        // order is kept. Later changes to the caller's iterable have no effect, and a null element
        // throws NullPointerException.
        return new AttendanceReportPrintConfiguration(color, ImmutableSet.copyOf(booleanPrintOptions), printDate);
    }
}
