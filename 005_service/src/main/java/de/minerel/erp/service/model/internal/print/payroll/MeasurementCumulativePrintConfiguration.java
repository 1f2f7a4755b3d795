/*
 * Holds the print settings for the cumulative measurement report: header color, boolean print
 * options and print date, kept in the PrintConfiguration base. Instances are created only through
 * of.
 */
package de.minerel.erp.service.model.internal.print.payroll;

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
 * Because callSuper is true, toString and equality include the PrintConfiguration state.
 */
@ToString( callSuper = true )
@EqualsAndHashCode( callSuper = true )
public class MeasurementCumulativePrintConfiguration extends PrintConfiguration {

    /**
     * Private, so callers must use of, which passes in an immutable copy of the options.
     */
    private MeasurementCumulativePrintConfiguration ( final @NonNull Color headerBgColor,
                                                      final @NonNull Iterable < EBooleanPrintOption > booleanPrintOptions,
                                                      final @NonNull LocalDate printDate ) {
        super ( headerBgColor, booleanPrintOptions, printDate );
    }

    @Nonnull
    public static MeasurementCumulativePrintConfiguration of ( final @NonNull Color color,
                                                               final @NonNull Iterable < EBooleanPrintOption > booleanPrintOptions,
                                                               final @NonNull LocalDate printDate ) {
        // ImmutableSet.copyOf keeps first-seen order and drops duplicates, so options X, Y, X
        // become X, Y. A null element throws NullPointerException.
        return new MeasurementCumulativePrintConfiguration ( color, ImmutableSet.copyOf ( booleanPrintOptions ), printDate );
    }

}
