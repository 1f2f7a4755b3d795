/*
 * Renders measurement positions as 80-column text rows. Positions are sorted by the measurement
 * position comparator, and each one yields zero or more comment rows from its remarks followed by
 * one data row holding a multiplication formula. Both row kinds end with a zero-padded sheet
 * number and a two-character row index, and comment rows reuse the index of the data row that
 * follows them. All number formatting goes through one shared DecimalFormat that is locked while
 * it is reconfigured and used. dataRow is also called directly by the X31 export.
 */
package de.minerel.erp.service.service.service.gaeb;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import de.minerel.erp.service.helper.IMeasurementComparators;
import de.minerel.erp.service.model.jpa.measurement.Measurement;
import de.minerel.erp.service.model.jpa.measurement.MeasurementPosition;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

public class GaebD11Helper {

    /**
     * Remarks are cut into 56-character chunks, each trimmed, with blank chunks dropped; a
     * 120-character remark gives chunks of 56, 56 and 8.
     */
    private static final Splitter              SPLITTER_56     = Splitter.fixedLength(56)
                                                                    .trimResults()
                                                                    .omitEmptyStrings();
    /**
     * With 26 letters, rowIndex supports row values 0–259; row 260 asks for element 26 and throws
     * IndexOutOfBoundsException.
     */
    private static final List<String>          ALPHA_ROW_INDEX = ImmutableList.of( "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z");
    private static final DecimalFormat         NUMBER_FORMAT;

    static {
        // German symbols make the decimal separator a comma, and the pattern has no grouping;
        // asString overrides the fraction digits on every call.
        final DecimalFormat numberFormat = new DecimalFormat("###0.000");
        numberFormat.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.GERMAN));
        NUMBER_FORMAT = numberFormat;
    }

    public static @Nonnull
    Iterable<String> itemRows(@NonNull final Measurement measurement, final boolean renderPosNr) {
        // This value is unboxed to long when passed to the row methods, so a null sheet number
        // throws NullPointerException.
        final Long                              sheetNumberValue    = measurement.getSheetNumberValue();
        // A null position list is treated as empty, giving no rows.
        final List<MeasurementPosition>         measurementPositions    = MoreObjects.firstNonNull(measurement.getMeasurementPositions(), ImmutableList.of());
        final ImmutableList<MeasurementPosition> positionsSorted        = measurementPositions.stream()
                                                                                              .sorted(IMeasurementComparators.MEASUREMENT_POSITION_COMPARATOR)
                                                                                              .collect(ImmutableList.toImmutableList());
        final ImmutableList.Builder<String>     rowsBuilder         = ImmutableList.builder();
        final AtomicInteger                     rowIndex            = new AtomicInteger(0);

        for (final MeasurementPosition measurementPosition : positionsSorted) {
            // get() leaves the counter unchanged, so comment rows carry the same index as the data
            // row; the counter advances once per position, e.g. position 1 gets A0 and position 11
            // gets B0.
            rowsBuilder.addAll(commentRows(measurementPosition, sheetNumberValue, rowIndex.get()));
            rowsBuilder.add(dataRow(measurementPosition, renderPosNr, sheetNumberValue, rowIndex.getAndIncrement()));
        }

        return rowsBuilder.build();
    }

    public static @Nonnull
    Iterable<String> commentRows(@NonNull final MeasurementPosition measurementPosition, final long sheetNo, final int rowIndex) {
        // Null or blank remarks produce no chunks and therefore no comment rows.
        final String             remark = StringUtils.trimToEmpty(measurementPosition.getRemarks());
        final List<String>       remarks = SPLITTER_56.splitToList(remark);
        final ImmutableList.Builder<String> rowsBuilder = ImmutableList.builder();

        for (final String partOfRemark : remarks) {
            final List<String> parts = Lists.newArrayList();

            parts.add("11"); // data-row type; 1-2
            parts.add(StringUtils.repeat(' ', 9)); // 3-11

            parts.add(" "); // check sign; 12

            parts.add("*"); // comment mark; 13

            // Chunks are at most 56 characters, so padding always yields exactly 56.
            final String comment60 = StringUtils.rightPad(partOfRemark, 56, ' ');

            parts.add(comment60); // 14 - 69

            // A sheet number of 7 becomes "0007"; leftPad does not truncate, so values above 9999
            // widen the row.
            final String sheetNoString = StringUtils.leftPad(sheetNo + "", 4, '0');

            parts.add(sheetNoString); // 70 - 73

            final String rowIndexValue = rowIndex(rowIndex);

            parts.add(rowIndexValue); // 74 - 75
            parts.add(StringUtils.repeat(' ', 5)); // 76 - 80

            final String row = StringUtils.join(parts, "");

            rowsBuilder.add(row);
        }

        return rowsBuilder.build();
    }

    public static @Nonnull
    String dataRow(@NonNull final MeasurementPosition measurementPosition, final boolean renderPosNr, final long sheetNo,
                          final int rowIndex) {
        final List<String> parts                = Lists.newArrayList();
        // With renderPosNr false, columns 1–11 are all blanks.
        final String       da11                 = renderPosNr ? "11" : StringUtils.repeat(' ', 2);

        parts.add(da11); // data-row type; 1-2
        // Trimmed, cut to 2 characters, then left-padded with zeros: "3" gives "03", and null or
        // blank gives "00".
        final String g1                 = renderPosNr ? StringUtils.leftPad(
                StringUtils.left(StringUtils.trimToEmpty(measurementPosition.getGroupingElementLevel1()), 2), 2, '0')
                : StringUtils.repeat(' ', 2);
        final String g2                 = renderPosNr ? StringUtils.leftPad(
                StringUtils.left(StringUtils.trimToEmpty(measurementPosition.getGroupingElementLevel2()), 2), 2, '0')
                : StringUtils.repeat(' ', 2);
        // Same scheme over 4 columns: "12" gives "0012" and "12345" gives "1234".
        final String pos                = renderPosNr ? StringUtils.leftPad(StringUtils.left(StringUtils.trimToEmpty(measurementPosition.getQuotationPositionNumber()), 4), 4,
                                                           '0')
                : StringUtils.repeat(' ', 4);
        final String i                  = renderPosNr ? "0" : " ";

        parts.add(g1 + g2 + pos + i); // 3-4, 5-6, 7-10, 11
        parts.add(" "); // 12
        parts.add(" "); // 13

        parts.add(StringUtils.repeat(' ', 9)); // 14-22

        // A null product counts as zero and so gets no minus; since formula writes absolute
        // values, column 23 is the only place the sign appears.
        final boolean negate = MoreObjects.firstNonNull(measurementPosition.getProduct(), BigDecimal.ZERO).compareTo(BigDecimal.ZERO) < 0;

        parts.add(negate ? "-" : " "); // 23
        parts.add(StringUtils.repeat(' ', 6)); // 24-29
        parts.add("91"); // 30-31, facet 91: multiplication

        // Padding fills columns 32–69, but a formula longer than 38 characters is not cut and
        // pushes the following columns right.
        final String e                  = StringUtils.rightPad(formula(measurementPosition), 38, ' '); // 32-69 string left-justified

        parts.add(e);

        final String sheetNoString      = StringUtils.leftPad(sheetNo + "", 4, '0'); // 70-73

        parts.add(sheetNoString);
        final String rowIndexValue      = rowIndex(rowIndex); // 74-75

        parts.add(rowIndexValue);
        parts.add(StringUtils.repeat(' ', 5)); // 76-80

        return StringUtils.join(parts, "");
    }

    private static @Nonnull
    String formula(@NonNull final MeasurementPosition measurementPosition) {
        final List<String> parts = Lists.newArrayList();

        final BigDecimal amount = measurementPosition.getAmount();

        if (null != amount) {
            parts.add(amount(amount.abs()));
        }

        final BigDecimal factor1 = measurementPosition.getFactor1();

        if (null != factor1) {
            parts.add(amount(factor1.abs()));
        }

        final BigDecimal factor2 = measurementPosition.getFactor2();

        if (null != factor2) {
            parts.add(amount(factor2.abs()));
        }

        final BigDecimal factor3 = measurementPosition.getFactor3();

        if (null != factor3) {
            parts.add(amount(factor3.abs()));
        }

        return Joiner.on('*').join(parts) + "=";
    }

    @Nonnull
    @VisibleForTesting
    static String amount(final BigDecimal amount) {
        // The value's own scale sets the digits, so 1.50 prints "1,50" and 2 prints "2"; trailing
        // zeros are kept, not stripped.
        final int currentScale = amount.scale();
        return asString(amount, currentScale);
    }

    // letter for the tens, digit for the units
    @VisibleForTesting
    static String rowIndex(final int row) {
        // Row 23 gives tens 2 and units 3, so the result is "C3".
        final int left = (row / 10);
        final int right = (row % 10);

        final String alpha = ALPHA_ROW_INDEX.get(left);

        return alpha + right;
    }

    public static @Nonnull
    String asString(@NonNull final BigDecimal bigDecimal, final int factionDigits) {
        // Rounds HALF_UP first; setting minimum and maximum fraction digits to the same value then
        // forces exactly that many decimals, e.g. 3.14159 with 2 gives "3,14".
        final BigDecimal valueWithScale = bigDecimal.setScale(factionDigits, RoundingMode.HALF_UP);

        // The format is shared and changed on every call, and DecimalFormat is not thread-safe, so
        // configuring and formatting must happen under one lock.
        synchronized (NUMBER_FORMAT) {
            NUMBER_FORMAT.setMinimumFractionDigits(factionDigits);
            NUMBER_FORMAT.setMaximumFractionDigits(factionDigits);

            return NUMBER_FORMAT.format(valueWithScale);
        }
    }

}
