/*
 * Holds the print settings for the bad-weather report: header color, boolean print options and
 * print date, stored in the PrintConfiguration base. Instances are created only through of.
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

@ToString( callSuper = true )
@EqualsAndHashCode( callSuper = true )
public class BadWeatherReportPrintConfiguration extends PrintConfiguration {

    /**
     * Private, so every instance goes through of and holds an immutable copy of the options.
     */
    private BadWeatherReportPrintConfiguration ( final @NonNull Color headerBgColor,
                                                 final @NonNull Iterable < EBooleanPrintOption > booleanPrintOptions,
                                                 final @NonNull LocalDate printDate ) {
        super ( headerBgColor, booleanPrintOptions, printDate );
    }

    @Nonnull
    public static BadWeatherReportPrintConfiguration of ( final @NonNull Color color,
                                                          final @NonNull Iterable < EBooleanPrintOption > booleanPrintOptions,
                                                          final @NonNull LocalDate printDate ) {
        // ImmutableSet.copyOf drops duplicates and keeps first-seen order, so options X, Y, X
        // become X, Y. A null element throws NullPointerException, and later changes to the
        // caller's iterable do not reach this configuration.
        return new BadWeatherReportPrintConfiguration ( color, ImmutableSet.copyOf ( booleanPrintOptions ), printDate );
    }

}
