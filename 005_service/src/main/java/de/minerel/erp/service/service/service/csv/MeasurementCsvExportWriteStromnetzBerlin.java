/*
 * Builds Stromnetz Berlin CSV rows from a measurement, one row per measurement position and no
 * header row. prepare maps each position to four cells: normalized position number, external
 * position number, product value and sanitized remarks. It keeps only rows whose first two cells
 * are non-blank. The inherited generate then passes every cell through colCharFn and trims it,
 * joins the cells with semicolons and joins the rows with line separators.
 */
package de.minerel.erp.service.service.service.csv;

import com.google.common.base.CharMatcher;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;

import de.minerel.erp.service.helper.ASCIIFoldingHelper;
import de.minerel.erp.service.helper.BigDecimalHelper;
import de.minerel.erp.service.model.internal.csv.ECsvExportType;
import de.minerel.erp.service.model.jpa.measurement.Measurement;
import de.minerel.erp.service.model.jpa.measurement.MeasurementPosition;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class MeasurementCsvExportWriteStromnetzBerlin extends MeasurementCsvExportWriter {

    private static final String COL_JOIN_CHAR = ";";
    private static final Joiner J = Joiner.on(COL_JOIN_CHAR)
            .useForNull("");

    /**
     * Matches every non-ASCII character plus CR, LF, semicolon and double quote, because it
     * negates the set of ASCII characters that excludes those four.
     */
    private static final CharMatcher UNSAFE_CHARS = CharMatcher.ascii()
            .and(CharMatcher.anyOf("\n\r").negate())
            .and(CharMatcher.isNot(';'))
            .and(CharMatcher.isNot('"'))
            .negate();

    @Override
    public ECsvExportType svExportType() {
        return ECsvExportType.STROMNETZ_BERLIN;
    }

    @Override
    public Function<String, String> colCharFn() {
        // Semicolons are stripped from each cell rather than quoted, so a cell value cannot add
        // extra columns.
        final CharMatcher colCharMatcher = CharMatcher.anyOf(COL_JOIN_CHAR);
        return colCharMatcher::removeFrom;
    }

    @Override
    public Joiner colJoiner() {
        return J;
    }

    @Override
    @Nonnull
    @SuppressWarnings("Duplicates")
    public Stream<Iterable<String>> prepare(@NonNull final Measurement measurement) {
        // A null position list is treated as empty, which yields a stream with no rows.
        final List<MeasurementPosition> measurementPositions = MoreObjects.firstNonNull(measurement.getMeasurementPositions(), ImmutableList.of());

        return measurementPositions.stream()
                .map(mp -> {
                    final String s1 = positionNumber(StringUtils.trimToEmpty(mp.getQuotationPositionNumber()));
                    final String s2 = StringUtils.trimToEmpty(mp.getPositionNumberExternal());
                    final String s3 = BigDecimalHelper.asString(mp.getProduct());
                    final String s4 = safeString(mp.getRemarks(), 250);

                    return ImmutableList.of(s1, s2, s3, s4);
                })
                .filter(item -> {
                    // Rows missing either position number are dropped; an external number of "   "
                    // counts as missing because trimToEmpty has already turned it into "".
                    final boolean posNrPresent = StringUtils.isNotBlank(item.get(0));
                    final boolean extPosNrPresent = StringUtils.isNotBlank(item.get(1));

                    return posNrPresent && extPosNrPresent;
                })
                .map(ImmutableList::copyOf);
    }


    private static final CharMatcher DIGIT_MATCHER = CharMatcher.inRange('0', '9')
            .precomputed();

    @Nonnull
    private static String positionNumber(@NonNull final String input) {
        // Dotted numbers keep only their digits, so "1.02.3" becomes "1023"; numbers without a
        // dot, such as "12a", are returned unchanged.
        if (StringUtils.contains(input, '.')) {
            return DIGIT_MATCHER.retainFrom(input);
        }

        return input;
    }

    @Nonnull
    private static String safeString(@Nullable final String input, final int maxLength) {
        // Trims, passes the text through ASCIIFoldingHelper.foldString, replaces each character
        // matched by UNSAFE_CHARS with "_", keeps at most maxLength characters and trims again, so
        // a null input gives "" and the result never exceeds maxLength.
        return StringUtils.trimToEmpty(
                StringUtils.left(
                        UNSAFE_CHARS.replaceFrom(
                                ASCIIFoldingHelper.foldString(StringUtils.trimToEmpty(input)),
                                "_"),
                        maxLength)
        );
    }

}
