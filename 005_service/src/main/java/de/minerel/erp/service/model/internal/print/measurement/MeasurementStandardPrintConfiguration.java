/*
 * Builds the print settings for the standard measurement layout through a static factory. The
 * factory copies the boolean options into an immutable set and passes them to
 * MeasurementPrintConfiguration together with the header colour, print date, optional
 * transfer-of-peril date and optional contractor.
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

public class MeasurementStandardPrintConfiguration extends MeasurementPrintConfiguration {
    /**
     * Default header colour for this layout. The factory below does not fall back to it, so
     * callers pass it in explicitly if they want it.
     */
    public static final Color DEFAULT_HEADER_BG_COLOR = Color.WHITE;

    /**
     * Private, so the factory is the only way to create an instance, and every instance holds a
     * copied option set.
     */
    private MeasurementStandardPrintConfiguration(@NonNull final Color headerBgColor, @NonNull final Iterable<EBooleanPrintOption> booleanPrintOptions, @NonNull final LocalDate printDate, @Nullable final LocalDate transferOfPerilDate, @Nullable final User contractor) {
        super(headerBgColor, booleanPrintOptions, printDate, transferOfPerilDate, contractor);
    }

    @Nonnull
    public static MeasurementStandardPrintConfiguration of(
        @NonNull
        final Color headerBgColor,
        @NonNull
        final Iterable<EBooleanPrintOption> booleanPrintOptions,
        @NonNull
        final LocalDate printDate,
        @Nullable
        final LocalDate transferOfPerilDate,
        @Nullable
        final User contractor) {
        // Lombok's @NonNull makes the parameters marked with it throw NullPointerException when
        // given null. ImmutableSet.copyOf takes a snapshot, so later changes to the caller's
        // collection have no effect; duplicates are dropped and a null element throws.
        return new MeasurementStandardPrintConfiguration(
            headerBgColor,
            ImmutableSet.copyOf(booleanPrintOptions),
            printDate,
            transferOfPerilDate,
            contractor
        );
    }

}
