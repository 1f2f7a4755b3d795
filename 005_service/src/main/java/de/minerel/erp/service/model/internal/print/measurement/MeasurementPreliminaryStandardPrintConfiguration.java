/*
 * Builds the configuration for one print variant. The static of method is the only way in, because
 * the constructor is private. It copies the print options into an ImmutableSet, so later changes
 * to the caller's iterable do not reach the configuration and duplicate options collapse into one.
 * Every argument is then handed unchanged to MeasurementPrintConfiguration.
 */
package de.minerel.erp.service.model.internal.print.measurement;

import com.google.common.collect.ImmutableSet;

import de.minerel.erp.service.model.internal.pdfbox.EBooleanPrintOption;
import de.minerel.erp.service.model.jpa.user.User;

import java.awt.Color;
import java.time.LocalDate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;

public class MeasurementPreliminaryStandardPrintConfiguration extends MeasurementPrintConfiguration {

    @Nonnull
    public static MeasurementPreliminaryStandardPrintConfiguration of(@NonNull final Color headerBgColor,
                                                                      @NonNull final Iterable<EBooleanPrintOption> booleanPrintOptions,
                                                                      @NonNull final LocalDate printDate,
                                                                      @Nullable final LocalDate transferOfPerilDate,
                                                                      @Nullable final User contractor) {
        // ImmutableSet.copyOf rejects null elements with NullPointerException and keeps first-seen
        // order, so options [A, B, A] become [A, B].
        return new MeasurementPreliminaryStandardPrintConfiguration(headerBgColor,
                                                                    ImmutableSet.copyOf(booleanPrintOptions),
                                                                    printDate,
                                                                    transferOfPerilDate,
                                                                    contractor);
    }


    /**
     * A public default for callers to use; of does not apply it, so a color must still be passed
     * explicitly.
     */
    public static final Color DEFAULT_HEADER_BG_COLOR = Color.WHITE;

    /**
     * Private, so only of can call it, and the options therefore always arrive here as an
     * ImmutableSet.
     */
    private MeasurementPreliminaryStandardPrintConfiguration(@NonNull final Color headerBgColor,
                                                             @NonNull final Iterable<EBooleanPrintOption> booleanPrintOptions,
                                                             @NonNull final LocalDate printDate,
                                                             @Nullable final LocalDate transferOfPerilDate,
                                                             @Nullable final User contractor) {
        super(headerBgColor,
              booleanPrintOptions,
              printDate,
              transferOfPerilDate,
              contractor);
    }
}
