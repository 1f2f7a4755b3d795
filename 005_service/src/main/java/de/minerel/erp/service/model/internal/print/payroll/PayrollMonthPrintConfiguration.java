/*
 * Payroll-month variant of PrintConfiguration that adds no state of its own and passes the header
 * color, boolean print options and print date to the superclass. Its static of() factory is the
 * only entry point, and it fixes the options before they are stored.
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
 * Both annotations include the superclass, so equals, hashCode and toString work on
 * PrintConfiguration's state.
 */
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class PayrollMonthPrintConfiguration extends PrintConfiguration
{
    /**
     * Constructor with all mandatory params
     *
     * @param headerBgColor             the Background color of the header
     * @param booleanPrintOptions       the set of boolean options
     * @param printDate                 the date when it is a print
     */
    private PayrollMonthPrintConfiguration(@NonNull final Color headerBgColor,
                                           @NonNull final Iterable<EBooleanPrintOption> booleanPrintOptions,
                                           @NonNull final LocalDate printDate)
    {
        super(headerBgColor, booleanPrintOptions, printDate);

    }

    public static @Nonnull
    PayrollMonthPrintConfiguration of(@NonNull final Color color,
                                      @NonNull final Iterable<EBooleanPrintOption> booleanPrintOptions,
                                      @NonNull final LocalDate printDate)
    {
        // ImmutableSet.copyOf takes a snapshot, so later changes to the caller's iterable do not
        // reach the configuration. Duplicate options collapse to one, the first-seen order is
        // kept, and a null element throws NullPointerException.
        return new PayrollMonthPrintConfiguration(
                color,
                ImmutableSet.copyOf(booleanPrintOptions),
                printDate
        );
    }
}
