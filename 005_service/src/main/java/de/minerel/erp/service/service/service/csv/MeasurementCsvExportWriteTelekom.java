/*
 * Builds the Telekom CSV export for one measurement as exactly two rows: a fixed header and one
 * data row. prepare first collects order-level values: PO number, final mark, execution dates,
 * cost-center text, the user's last name and the construction site. It then walks the positions in
 * comparator order and gathers four per-position lists, and each list is collapsed into one
 * semicolon-joined cell. Because those cells contain the column separator, colCharFn wraps them in
 * double quotes when the inherited generate formats each cell. Text passes through safeString,
 * numbers through the shared NUMBER_FORMAT, and the PO number through poNumber.
 */
package de.minerel.erp.service.service.service.csv;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.CharMatcher;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;

import de.lanneria.common.helper.DateTimeHelper;
import de.minerel.erp.service.helper.ASCIIFoldingHelper;
import de.minerel.erp.service.helper.EmployeeHelper;
import de.minerel.erp.service.helper.IMeasurementComparators;
import de.minerel.erp.service.model.internal.csv.ECsvExportType;
import de.minerel.erp.service.model.jpa.measurement.Measurement;
import de.minerel.erp.service.model.jpa.measurement.MeasurementPosition;
import de.minerel.erp.service.model.jpa.measurement.PssReleaseOrder;
import de.minerel.erp.service.model.jpa.measurement.ReleaseOrder;
import de.minerel.erp.service.model.jpa.measurement.type.EMeasurementType;
import de.minerel.erp.service.model.jpa.user.User;
import de.minerel.erp.service.service.security.UserService;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.LocalDate;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Writes measurement data into the Telekom CSV format
 */
@Service
public class MeasurementCsvExportWriteTelekom extends MeasurementCsvExportWriter {

    /**
     * CSV Join Char: ;
     */
    private static final String COL_JOIN_CHAR = ";";

    /**
     * Special unsafe CSV Chars
     */
    private static final CharMatcher UNSAFE_CHARS = CharMatcher.ascii()
            .and(CharMatcher.anyOf("\n\r").negate())
            .and(CharMatcher.isNot(';'))
            .and(CharMatcher.isNot('"'))
            .negate();

    /**
     * Column Joiner, joins "cell" items
     */
    private static final Joiner COL_JOINER = Joiner.on(COL_JOIN_CHAR)
            .useForNull("");

    /**
     * Joiner joins * / Factors
     */
    private static final Joiner FACTOR_JOINER = Joiner.on("*")
            .skipNulls();

    @VisibleForTesting
    static final DecimalFormat NUMBER_FORMAT;

    static {
        // The pattern "###0.000" gives no grouping and exactly three decimals, so 1234.5 becomes
        // "1234.500". The English symbols fix the decimal separator to '.' whatever the default
        // locale is.
        final DecimalFormat df = new DecimalFormat("###0.000");

        final DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.ENGLISH);

        df.setDecimalFormatSymbols(symbols);

        NUMBER_FORMAT = df;
    }

    /**
     * UserService to inject
     */
    private final UserService userService;

    /**
     * Character Whitelist for PO Number
     */
    private static final CharMatcher ALLOWED_PO_NUMBER_CHARS = CharMatcher.inRange('0', '9');

    @Override
    public ECsvExportType svExportType() {
        return ECsvExportType.TELEKOM;
    }

    @Override
    public Function<String, String> colCharFn() {
        // Any cell containing a semicolon is wrapped in double quotes. Only the joined
        // per-position cells can contain one, because safeString replaces semicolons and quotes
        // with "_". With a single position those cells hold no semicolon and stay unquoted.
        return (s) -> {
            final boolean contains = StringUtils.contains(s, COL_JOIN_CHAR);

            if (contains) {
                return String.format("\"%s\"", s);
            }

            return s;
        };
    }

    @Override
    public Joiner colJoiner() {
        return COL_JOINER;
    }

    @Override
    @Nonnull
    @SuppressWarnings("Duplicates")
    public Stream<Iterable<String>> prepare(@NonNull final Measurement measurement) {
        // The last name written to the sbnaman column comes from the currently authenticated user
        // as reported by UserService, not from the measurement.
        final User user = this.userService.authenticatedUser();
        final String lastName = user.getLastName();

        final String measurementNumber = measurement.getMeasurementNumber();

        final ReleaseOrder releaseOrder = measurement.getReleaseOrder();
        // The release order is dereferenced directly, so the measurement must have one. A missing
        // PSS release order instead leaves both the order number and the project number empty.
        final PssReleaseOrder pssReleaseOrder = releaseOrder.getPssReleaseOrder();

        final String releaseOrderNumber = (null != pssReleaseOrder ? StringUtils.trimToEmpty(pssReleaseOrder.getReleaseOrderNumber()) : "");
        final String releaseOrderProjectNumber = (null != pssReleaseOrder ? StringUtils.trimToEmpty(pssReleaseOrder.getProjectNumber()) : "");

        final EMeasurementType measurementType = measurement.getMeasurementType();

        final LocalDate projectExecutionStartDate = measurement.getProjectExecutionStartDate();
        final String projectExecutionStartDateAsIso = DateTimeHelper.toIsoDate(projectExecutionStartDate);

        final LocalDate projectExecutionEndDate = measurement.getProjectExecutionEndDate();
        final String projectExecutionEndDateAsIso = DateTimeHelper.toIsoDate(projectExecutionEndDate);
        final String constructionSite = measurement.getConstructionSite();
        final User assignedUser = measurement.getAssignedUser();
        final LocalDate accountingMonth = measurement.getAccountingMonth();

        // Falls back to "n/a" when no cost center is found for the assigned user in the accounting
        // month.
        final String currentCostCenter = EmployeeHelper.currentCostCenterNotFailing(assignedUser, accountingMonth)
                .orElse("n/a");

        //
        // txz01     -> max length=40
        // sbnaman   -> user.last_name
        // dlort     -> construction site
        //
        final List<String> header = ImmutableList.of(
                "po_number",
                "po_item",
                "finalMark",
                "lzvon",
                "lzbis",
                "txz01",
                "sbnaman",
                "dlort",

                "srvpos",
                "menge",
                "longText",
                "sectionText");

        final String po_number = poNumber(releaseOrderNumber, releaseOrderProjectNumber);
        final String po_item = safeString("10", 10);
        // Only MAIN measurements get "Yes"; every other type, including null, gets "No".
        final String finalMark = (measurementType == EMeasurementType.MAIN ? safeString("Yes", 10) : safeString("No", 10));
        // The ISO dates are used as returned by DateTimeHelper.toIsoDate and do not pass through
        // safeString.
        final String lzVon = projectExecutionStartDateAsIso;
        final String lzBis = projectExecutionEndDateAsIso;
        final String safeMeasurementNumber = safeString(measurementNumber, 7);
        // The measurement number is cut to 7 characters before it is composed into the text, so
        // cost center "4711" and number "ABCDEFGHI" give "Kst. 4711 #ABCDEFG". The whole text is
        // then capped at 40 characters.
        final String txz01 = safeString(String.format("Kst. %s #%s", currentCostCenter, safeMeasurementNumber), 40);
        final String sbnaman = safeString(lastName, 12);
        final String d1ort = safeString(constructionSite, 25);

        final List<MeasurementPosition> measurementPositions = MoreObjects.firstNonNull(measurement.getMeasurementPositions(), ImmutableList.of());
        // Sorting fixes the order of the entries inside each per-position cell. sortedCopyOf
        // builds a new list and leaves the measurement's own list in its original order.
        final List<MeasurementPosition> sortedMeasurementPositions = ImmutableList.sortedCopyOf(IMeasurementComparators.MEASUREMENT_POSITION_COMPARATOR, measurementPositions);

        final List<String> srvPosList = Lists.newArrayList();
        final List<String> mengeList = Lists.newArrayList();
        final List<String> longTextList = Lists.newArrayList();
        final List<String> sectionTextList = Lists.newArrayList();

        // Each position appends exactly one entry to each of the four lists, so the n-th entries
        // of srvpos, menge, longText and sectionText describe the same position.
        sortedMeasurementPositions.forEach((mp) -> {
            final String srvPos = safeString(mp.getQuotationPositionNumber(), 25);
            final String longText = safeString(mp.getRemarks(), 250);

            srvPosList.add(srvPos);

            //
            // menge: amount * factor1 * factor2 * factor3
            //
            final String factorAsString = safeString(factorAsString(mp), 25);
            mengeList.add(factorAsString);

            longTextList.add(longText);
            // sectionText carries one empty entry per position, so three positions produce the
            // cell ";;", which colCharFn then quotes.
            sectionTextList.add("");
        });

        // An empty position list gives four empty cells.
        final String srvpos = COL_JOINER.join(srvPosList);
        final String menge = COL_JOINER.join(mengeList);
        final String longText = COL_JOINER.join(longTextList);
        final String sectionText = COL_JOINER.join(sectionTextList);

        final List<String> row = ImmutableList.of(
                po_number,
                po_item,
                finalMark,
                lzVon,
                lzBis,
                txz01,
                sbnaman,
                d1ort,

                // semicolon-joined per-position data
                srvpos,
                menge,
                longText,
                sectionText);

        return Stream.of(header, row);
    }

    @Nonnull
    private String factorAsString(@NonNull final MeasurementPosition measurementPosition) {
        final BigDecimal amount = measurementPosition.getAmount();
        final BigDecimal factor1 = measurementPosition.getFactor1();
        final BigDecimal factor2 = measurementPosition.getFactor2();
        final BigDecimal factor3 = measurementPosition.getFactor3();

        final List<String> parts = Lists.newArrayList();

        // Null values are left out before joining. Amount 2.5, factor1 3, factor2 null and factor3
        // 1 give "2.500*3.000*1.000", and four nulls give "".
        asString(amount).ifPresent(parts::add);
        asString(factor1).ifPresent(parts::add);
        asString(factor2).ifPresent(parts::add);
        asString(factor3).ifPresent(parts::add);

        return FACTOR_JOINER.join(parts);
    }

    @Nonnull
    private static Optional<String> asString(@Nullable final BigDecimal bigDecimal) {
        return Optional.ofNullable(bigDecimal)
                .map((bd) -> {
                    // DecimalFormat is not thread-safe and NUMBER_FORMAT is shared by all calls,
                    // so each format call holds the lock on it.
                    synchronized (NUMBER_FORMAT) {
                        return NUMBER_FORMAT.format(bd);
                    }
                });
    }

    @Nonnull
    private static String safeString(@Nullable final String input, final int maxLength) {
        // Trims, passes the text through ASCIIFoldingHelper.foldString, replaces every non-ASCII
        // character, CR, LF, semicolon and double quote with "_", keeps at most maxLength
        // characters and trims again. A null input becomes "".
        return StringUtils.trimToEmpty(
                StringUtils.left(
                        UNSAFE_CHARS.replaceFrom(
                                ASCIIFoldingHelper.foldString(StringUtils.trimToEmpty(input)),
                                "_"),
                        maxLength)
        );
    }

    @Nonnull
    @VisibleForTesting
    static String poNumber(@NonNull final String releaseOrderNumber, @NonNull final String projectNumber) {
        // prefer release order number

        // fallback: digits of the project number before the first '-'
        final String projectNumberROCandidate = StringUtils.substringBefore(projectNumber, "-");
        // substringBefore returns the whole string when there is no '-', and retainFrom keeps only
        // digits, so project number "AB12-7" yields "12".
        final String releaseOrderNumberFallback = StringUtils.trimToEmpty(ALLOWED_PO_NUMBER_CHARS.retainFrom(projectNumberROCandidate));

        // primary: digits of the release order number before the first '-'
        final String releaseOrderNumberWOSuffix = StringUtils.substringBefore(releaseOrderNumber, "-");
        final String releaseOrderNumberPrimary = StringUtils.trimToEmpty(ALLOWED_PO_NUMBER_CHARS.retainFrom(releaseOrderNumberWOSuffix));

        // The release order number wins whenever it has any digit before its first '-':
        // "4500123-01" gives "4500123" whatever the project number is. "X-99" gives "" and falls
        // back to the project digits, which may also be "".
        if (StringUtils.isNotBlank(releaseOrderNumberPrimary)) {
            return releaseOrderNumberPrimary;
        }

        // return fallback (projectNumber)
        return releaseOrderNumberFallback;
    }

    public MeasurementCsvExportWriteTelekom(final UserService userService) {
        this.userService = userService;
    }
}
