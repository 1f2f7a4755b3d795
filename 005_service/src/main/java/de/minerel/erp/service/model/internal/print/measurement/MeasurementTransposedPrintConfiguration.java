/*
 * Builds the print settings for the transposed measurement layout. On top of the shared
 * configuration it holds a page capacity in columns and rows and a maximum header text length.
 * Three static factories create instances: one uses all defaults with given options, one takes
 * custom limits with default options, and one takes every value. The two factories that take
 * limits reject any limit that is not positive. DEFAULT is a shared instance built once when the
 * class is initialised.
 */
package de.minerel.erp.service.model.internal.print.measurement;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import de.lanneria.common.helper.DateTimeHelper;
import de.minerel.erp.service.model.internal.pdfbox.EBooleanPrintOption;
import de.minerel.erp.service.model.jpa.user.User;

import java.awt.Color;
import java.time.LocalDate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

/**
 * equals, hashCode and toString include the superclass state as well as the three limits.
 */
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class MeasurementTransposedPrintConfiguration extends MeasurementPrintConfiguration {
    /**
     * Default page capacity: 9 columns by 30 rows per rotated page, with header text capped at 50.
     */
    public static final int DEFAULT__COLS_PER_ROTATED_PAGE = 9;
    public static final int DEFAULT__ROWS_PER_ROTATED_PAGE = 30;
    public static final int DEFAULT__MAX_HEADER_TEXT_LENGTH = 50;
    public static final Color DEFAULT_HEADER_BG_COLOR = Color.WHITE;
    /**
     * Built during class initialisation, so DEFAULT_HEADER_BG_COLOR must stay declared above this
     * line, otherwise it would still be null here. Its print date is DateTimeHelper.today() from
     * the moment the class is loaded, not from the moment of printing.
     */
    public static final MeasurementTransposedPrintConfiguration DEFAULT =
        of(DEFAULT__COLS_PER_ROTATED_PAGE, DEFAULT__ROWS_PER_ROTATED_PAGE, DEFAULT__MAX_HEADER_TEXT_LENGTH, null);
    /**
     * The three limits are final, and Lombok generates getters only, so an instance cannot be
     * changed after it is built.
     */
    @Getter
    private final int maxColsPerPage;
    @Getter
    private final int maxRowsPerPage;
    @Getter
    private final int maxHeaderTextLength;

    /**
     * Does no range checks itself. Each factory either validates the limits or passes the positive
     * defaults.
     */
    private MeasurementTransposedPrintConfiguration(final Color headerBgColor, final int maxColsPerPage, final int maxRowsPerPage, final int maxHeaderTextLength, @NonNull final Iterable<EBooleanPrintOption> booleanPrintOptions, @NonNull final LocalDate printDate, @Nullable final LocalDate transferOfPerilsDate, @Nullable final User contractor) {
        super(headerBgColor, booleanPrintOptions, printDate, transferOfPerilsDate, contractor);
        this.maxColsPerPage = maxColsPerPage;
        this.maxRowsPerPage = maxRowsPerPage;
        this.maxHeaderTextLength = maxHeaderTextLength;
    }

    /**
     * Uses the default colour and limits, today's date, and no transfer-of-perils date. Since the
     * defaults are known to be positive, no precondition check is needed. The options are copied
     * into an ImmutableSet.
     */
    @Nonnull
    public static MeasurementTransposedPrintConfiguration of(
        @NonNull
        final Iterable<EBooleanPrintOption> booleanPrintOptions,
        @Nullable
        final User contractor) {
        return new MeasurementTransposedPrintConfiguration(
            DEFAULT_HEADER_BG_COLOR,
            DEFAULT__COLS_PER_ROTATED_PAGE,
            DEFAULT__ROWS_PER_ROTATED_PAGE,
            DEFAULT__MAX_HEADER_TEXT_LENGTH,
            ImmutableSet.copyOf(booleanPrintOptions),
            DateTimeHelper.today(),
            null,
            contractor
        );
    }

    /**
     * Custom limits with the superclass DEFAULT_BOOLEAN_PRINT_OPTIONS and today's date. Each limit
     * must be at least 1.
     */
    @Nonnull
    public static MeasurementTransposedPrintConfiguration of(
        final int maxColsPerPage, final int maxRowsPerPage, final int maxHeaderTextLength,
        @Nullable
        final User contractor) {
        // Preconditions.checkArgument throws IllegalArgumentException with the given message. For
        // example, maxColsPerPage 0 fails here before any object is built, while 1 passes.
        Preconditions.checkArgument(maxColsPerPage > 0, "printConfiguration.maxColsPerPage() must be > 0");
        Preconditions.checkArgument(maxRowsPerPage > 0, "printConfiguration.maxRowsPerPage() must be > 0");
        Preconditions.checkArgument(maxHeaderTextLength > 0, "printConfiguration.maxHeaderTextLength() must be > 0");
        return new MeasurementTransposedPrintConfiguration(
            DEFAULT_HEADER_BG_COLOR,
            maxColsPerPage, maxRowsPerPage, maxHeaderTextLength,
            DEFAULT_BOOLEAN_PRINT_OPTIONS,
            DateTimeHelper.today(),
            null,
            contractor
        );
    }

    /**
     * Full factory with the same limit checks. The colour, options and print date must not be
     * null, while the transfer-of-perils date and contractor may be null.
     */
    @Nonnull
    public static MeasurementTransposedPrintConfiguration of(
        @NonNull
        final Color color,
        final int maxColsPerPage,
        final int maxRowsPerPage,
        final int maxHeaderTextLength,
        @NonNull
        final Iterable<EBooleanPrintOption> booleanPrintOptions,
        @NonNull final LocalDate printDate,
        @Nullable
        final LocalDate transferOfPerilsDate,
        @Nullable
        final User contractor) {
        Preconditions.checkArgument(maxColsPerPage > 0, "printConfiguration.maxColsPerPage() must be > 0");
        Preconditions.checkArgument(maxRowsPerPage > 0, "printConfiguration.maxRowsPerPage() must be > 0");
        Preconditions.checkArgument(maxHeaderTextLength > 0, "printConfiguration.maxHeaderTextLength() must be > 0");
        // The caller's options are copied, so changes made to that collection afterwards do not
        // reach the configuration.
        return new MeasurementTransposedPrintConfiguration(
            color,
            maxColsPerPage, maxRowsPerPage, maxHeaderTextLength,
            ImmutableSet.copyOf(booleanPrintOptions),
            printDate, transferOfPerilsDate,
            contractor
        );
    }
}
