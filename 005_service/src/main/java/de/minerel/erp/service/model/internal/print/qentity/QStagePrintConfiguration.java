/*
 * Holds the print settings for a stage: a header background colour, a set of boolean print options
 * and a print date, all kept by the parent class. Instances come only from the factory, which
 * copies the options first.
 */
package de.minerel.erp.service.model.internal.print.qentity;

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
 * Class to hold a configuration for printing a stage
 */
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class QStagePrintConfiguration extends PrintConfiguration {

    private QStagePrintConfiguration(@NonNull final Color headerBgColor,
            @NonNull final Iterable<EBooleanPrintOption> booleanPrintOptions,
            @NonNull final LocalDate printDate)
    {
        super(headerBgColor, booleanPrintOptions, printDate);
    }

    @Nonnull
    public static QStagePrintConfiguration of(@NonNull final Color color,
            @NonNull final Iterable<EBooleanPrintOption> booleanPrintOptions,
            @NonNull final LocalDate printDate)
    {
        // ImmutableSet.copyOf drops repeated options, detaches the set from the caller's iterable
        // and rejects null elements.
        return new QStagePrintConfiguration(color, ImmutableSet.copyOf(booleanPrintOptions), printDate);
    }

}
