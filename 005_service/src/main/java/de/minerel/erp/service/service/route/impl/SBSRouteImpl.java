/*
 * Turns payroll months into a fixed-width text export with one row per wage type calculation
 * result, and can split such text back into named fields. For each month, sbsRows loads the
 * relevant item types, runs the wage type calculators, merges results through remap, keeps only
 * results of the item type's configured export result type, and formats each one with sbsRow.
 * generate joins all rows with newlines and returns UTF-8 bytes. The read method cuts rows at the
 * same widths that sbsRow writes, using consume to advance a per-row position. The only instance
 * fields are the injected collaborators and constants, so no state is carried between calls.
 */
package de.minerel.erp.service.service.route.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.CharMatcher;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.Streams;

import de.minerel.erp.service.configuration.CompanyConfig;
import de.minerel.erp.service.helper.BigDecimalHelper;
import de.minerel.erp.service.helper.EmployeeHelper;
import de.minerel.erp.service.helper.MapsHelper;
import de.minerel.erp.service.helper.comparator.WageTypeCalculationResultComparator;
import de.minerel.erp.service.model.internal.employee.payroll.EWageAccountOn;
import de.minerel.erp.service.model.internal.employee.payroll.EWageTypeCalculationResultType;
import de.minerel.erp.service.model.internal.employee.payroll.WageTypeCalculationResult;
import de.minerel.erp.service.model.internal.export.SBSPayrollMeta;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollItemType;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollMonth;
import de.minerel.erp.service.model.jpa.user.User;
import de.minerel.erp.service.service.calculator.wagetype.WageTypeCalculators;
import de.minerel.erp.service.service.handler.PayrollItemTypeHandler;
import de.minerel.erp.service.service.route.SBSRoute;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.temporal.ChronoField;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Service;

/**
 * Spring service; Lombok's RequiredArgsConstructor builds the constructor that injects the three
 * final collaborator fields below.
 */
@Service
@RequiredArgsConstructor
public class SBSRouteImpl implements SBSRoute {

    /**
     * Fixed-width SBS rows, one per wage type calculation result:
     * year (2), month (2), day (2), personal number (6), wage type (4), sign (1),
     * five factors (8 each, value * 100), cost center (12), cost center take over (12),
     * babz (3), frei-f (1), ada (2), currency (1), correction date (6), blanks (56).
     */
    private static final String EMPTY_56 = StringUtils.leftPad("", 56, " ");
    /**
     * Separates rows with a single newline, so the joined text has no trailing newline and a null
     * row would become an empty line.
     */
    private static final Joiner ROW_JOINER = Joiner.on("\n").useForNull("");
    /**
     * Concatenates the fixed-width parts of one row with no separator; column positions depend
     * only on each part's length.
     */
    private static final Joiner ROW_PART_JOINER = Joiner.on("").useForNull("");
    /**
     * Keeps only ASCII digits, e.g. a cost bearer " KST-4711 " becomes "4711" before padding.
     */
    private final static CharMatcher VALID_COST_BEARER = CharMatcher.anyOf("0123456789");
    /**
     * Supplies the item types per labor union contract; its result is also what remap uses to find
     * merge sources and targets.
     */
    private final PayrollItemTypeHandler payrollItemTypeHandler;
    private final WageTypeCalculators wageTypeCalculators;
    private final CompanyConfig companyConfig;

    /**
     * Rows keep the iteration order of the months and, within a month, the order sbsRows returns;
     * an empty iterable gives an empty string and so a zero-length byte array.
     */
    @Override
    @Nonnull
    public byte[] generate(@NonNull final Iterable<PayrollMonth> payrollMonths) {

        ImmutableList.Builder<String> rowsBuilder = ImmutableList.builder();

        for (PayrollMonth payrollMonth : payrollMonths) {
            Iterable<String> sbsRows = sbsRows(payrollMonth);
            rowsBuilder.addAll(sbsRows);
        }

        Iterable<String> rows = rowsBuilder.build();

        // Two rows "r1" and "r2" become "r1\nr2".
        String allRowsAsString = ROW_JOINER.join(rows);

        return allRowsAsString.getBytes(StandardCharsets.UTF_8);
    }

    @Nonnull
    private Iterable<String> sbsRows(@NonNull final PayrollMonth payrollMonth) {

        // The same item type list feeds both the calculation and remap, so remap only follows
        // remap links among these types.
        Iterable<PayrollItemType> payrollItemTypes = this.payrollItemTypeHandler.relevantUnique(payrollMonth.getLaborUnionContract());

        Iterable<WageTypeCalculationResult> wageTypeCalculationResults = this.wageTypeCalculators.calculate(payrollMonth, payrollItemTypes);

        Iterable<WageTypeCalculationResult> wageTypeCalculationResultsRemapped =
                remap(wageTypeCalculationResults, payrollItemTypes);

        // Keeps a result only if its result type equals the item type's SBS export result type;
        // Objects.equals also keeps it when both are null, and drops it when only one side is
        // null.
        ImmutableList<WageTypeCalculationResult> wageTypeCalculationResultsFilteredForSBS =
                Streams.stream(wageTypeCalculationResultsRemapped)
                        .filter(item -> {
                            PayrollItemType payrollItemType = item.getPayrollItemType();
                            EWageTypeCalculationResultType sbsExportWageTypeCalculationResultType = payrollItemType.getSbsExportWageTypeCalculationResultType();

                            return Objects.equals(sbsExportWageTypeCalculationResultType, item.getWageTypeCalculationResultType());
                        })
                        .collect(ImmutableList.toImmutableList());

        YearMonth yearMonth = YearMonth.from(payrollMonth.getAccountingMonth());

        User user = payrollMonth.getUser();
        // The cost center is looked up once per month and shared by every row of that month
        // through the meta object.
        String costCenter = EmployeeHelper.currentCostCenterFailing(user, yearMonth);

        SBSPayrollMeta sbsPayrollMeta = SBSPayrollMeta.of(yearMonth, user, costCenter);

        ImmutableList.Builder<String> sbsRowsBuilder = ImmutableList.builder();

        for (WageTypeCalculationResult wageTypeCalculationResult : wageTypeCalculationResultsFilteredForSBS) {
            // exportZero is false here, so results whose five exported factors are all zero
            // produce no row.
            Optional<String> sbsRowCandidate = sbsRow(sbsPayrollMeta, wageTypeCalculationResult, false);
            if (sbsRowCandidate.isPresent()) {
                String sbsRow = sbsRowCandidate.get();
                sbsRowsBuilder.add(sbsRow);
            }
        }

        return sbsRowsBuilder.build();
    }

    /**
     * Folds the value of each result whose item type names an SBS value target into that target's
     * result. Both the source and target results are then removed and replaced by the merged one.
     * Several sources may point at one target: with sources 10 and 5 and target 100, the first
     * merge gives 110 and the second starts from 110 and gives 115, so only 115 remains. The
     * output is sorted with WageTypeCalculationResultComparator.
     */
    @Nonnull
    private Iterable<WageTypeCalculationResult> remap(
            @NonNull final Iterable<WageTypeCalculationResult> wageTypeCalculationResults,
            @NonNull final Iterable<PayrollItemType> payrollItemTypes) {

        Set<WageTypeCalculationResult> handledWageTypeCalculationResults = Sets.newHashSet();
        Set<WageTypeCalculationResult> mergedWageTypeCalculationResults = Sets.newHashSet();
        Map<PayrollItemType, WageTypeCalculationResult> mergedWageTypeCalculationResultsByTarget = Maps.newHashMap();

        Iterable<PayrollItemType> payrollItemTypesWithRemap = Streams.stream(payrollItemTypes)
                .filter(item -> null != item.getSbsValuePayrollItemType())
                .collect(ImmutableList.toImmutableList());

        // Sources plus their targets; the set removes a target that several sources share, or a
        // type that is both source and target.
        Iterable<PayrollItemType> neededPayrollItemTypes = ImmutableSet.<PayrollItemType>builder()
                .addAll(payrollItemTypesWithRemap)
                .addAll(Streams.stream(payrollItemTypesWithRemap).map(PayrollItemType::getSbsValuePayrollItemType).iterator())
                .build();

        // Indexes the calculation results by item type, but only for the types that take part in a
        // merge.
        Map<PayrollItemType, WageTypeCalculationResult> wageTypeCalculationResultsByWageTypeNumber =
                MapsHelper.mapFirst(
                        Streams.stream(wageTypeCalculationResults)
                                .filter(item -> {
                                    PayrollItemType payrollItemType = item.getPayrollItemType();
                                    return Iterables.contains(neededPayrollItemTypes, payrollItemType);
                                })
                                .collect(Collectors.toSet()),
                        WageTypeCalculationResult::getPayrollItemType,
                        item -> item);

        for (PayrollItemType payrollItemTypeToMergeFrom : payrollItemTypesWithRemap) {

            PayrollItemType payrollItemTypeToMergeInto = payrollItemTypeToMergeFrom.getSbsValuePayrollItemType();

            // A merge happens only when both source and target have a result; otherwise the source
            // result passes through unchanged.
            if (wageTypeCalculationResultsByWageTypeNumber.containsKey(payrollItemTypeToMergeFrom) &&
                    wageTypeCalculationResultsByWageTypeNumber.containsKey(payrollItemTypeToMergeInto)) {

                WageTypeCalculationResult wageTypeCalculationResultToMergeFrom =
                        wageTypeCalculationResultsByWageTypeNumber.get(payrollItemTypeToMergeFrom);
                // Takes the running merged result if an earlier source already fed this target, so
                // sums accumulate instead of restarting from the original.
                WageTypeCalculationResult wageTypeCalculationResultToMergeInto =
                        mergedWageTypeCalculationResultsByTarget.getOrDefault(payrollItemTypeToMergeInto,
                                wageTypeCalculationResultsByWageTypeNumber.get(payrollItemTypeToMergeInto));

                // Marks the originals so they are excluded from the pass-through list below; the
                // merged result replaces both.
                handledWageTypeCalculationResults.add(wageTypeCalculationResultToMergeFrom);
                handledWageTypeCalculationResults.add(wageTypeCalculationResultToMergeInto);

                WageTypeCalculationResult mergedWageTypeCalculationResult =
                        mergeValue(wageTypeCalculationResultToMergeFrom, wageTypeCalculationResultToMergeInto);

                // Drops the previous intermediate sum for this target so the set holds only the
                // latest merged result per target.
                mergedWageTypeCalculationResults.remove(wageTypeCalculationResultToMergeInto);
                mergedWageTypeCalculationResults.add(mergedWageTypeCalculationResult);
                mergedWageTypeCalculationResultsByTarget.put(payrollItemTypeToMergeInto, mergedWageTypeCalculationResult);
            }
        }

        // Unmerged results keep their input order here; the final sort decides the output order.
        Iterable<WageTypeCalculationResult> wageTypeCalculationResultsWithoutHandled =
                Streams.stream(wageTypeCalculationResults)
                        .filter(item -> !handledWageTypeCalculationResults.contains(item))
                        .collect(ImmutableList.toImmutableList());

        ImmutableList<WageTypeCalculationResult> allWageTypeCalculationResults = ImmutableList.<WageTypeCalculationResult>builder()
                .addAll(wageTypeCalculationResultsWithoutHandled)
                .addAll(mergedWageTypeCalculationResults)
                .build();

        // The merged results are appended after the unmerged ones, so sorting is what places them
        // correctly among the others.
        return ImmutableList.sortedCopyOf(WageTypeCalculationResultComparator.INSTANCE, allWageTypeCalculationResults);
    }

    /**
     * Returns a copy of the target result with its value replaced by the sum of both values.
     * Times, factor, date, cost bearer and correction settings come only from the target, so the
     * source's own times and factor are lost. Both values must be non-null, because BigDecimal.add
     * throws on null.
     */
    @Nonnull
    private WageTypeCalculationResult mergeValue(
            @NonNull final WageTypeCalculationResult wageTypeCalculationResultToMergeFrom,
            @NonNull final WageTypeCalculationResult wageTypeCalculationResultToMergeInto) {

        BigDecimal value1 = wageTypeCalculationResultToMergeFrom.getValue();
        BigDecimal value2 = wageTypeCalculationResultToMergeInto.getValue();

        BigDecimal valueMerged = value1.add(value2);

        return WageTypeCalculationResult.of(wageTypeCalculationResultToMergeInto.getWageCalculation(),
                wageTypeCalculationResultToMergeInto.getPayrollItemType(),
                wageTypeCalculationResultToMergeInto.getDate(),
                wageTypeCalculationResultToMergeInto.getWageTypeCalculationResultType(),
                wageTypeCalculationResultToMergeInto.getOrder(),
                wageTypeCalculationResultToMergeInto.getDescription(),
                wageTypeCalculationResultToMergeInto.getDescriptionValue(),
                wageTypeCalculationResultToMergeInto.getTimes(),
                wageTypeCalculationResultToMergeInto.getFactor(),
                valueMerged,
                wageTypeCalculationResultToMergeInto.getCostBearer(),
                wageTypeCalculationResultToMergeInto.isSbsCorrectionFactorEnabled(),
                wageTypeCalculationResultToMergeInto.getSbsCorrectionFactor());
    }

    /**
     * Formats one result as a row, or returns empty when all factors are zero and exportZero is
     * false. Columns are year, month, day, personal number, wage type and sign, then five
     * 8-character factors, cost centers, fixed fields, currency, correction date and 56 blanks.
     */
    @Nonnull
    private Optional<String> sbsRow(@NonNull final SBSPayrollMeta sbsPayrollMeta,
                                    @NonNull final WageTypeCalculationResult wageTypeCalculationResult,
                                    final boolean exportZero) {
        User user = sbsPayrollMeta.getUser();
        // A null cost center becomes an empty string and then twelve zeros after padding.
        String costCenter = StringUtils.trimToEmpty(sbsPayrollMeta.getCostCenter());

        LocalDate localDate = wageTypeCalculationResult.getDate();

        // Trimmed cost bearer with every non-digit removed; null becomes empty.
        String costCenterTakeOver = VALID_COST_BEARER.retainFrom(StringUtils.trimToEmpty(wageTypeCalculationResult.getCostBearer()));

        PayrollItemType payrollItemType = wageTypeCalculationResult.getPayrollItemType();

        Boolean flagExportTimes = payrollItemType.getFlagSBSExportTimes();
        Boolean flagExportFactor = payrollItemType.getFlagSBSExportFactor();
        Boolean flagExportValue = payrollItemType.getFlagSBSExportValue();

        // Item types without a configured account-on setting are treated as DAY, which writes the
        // real day of month.
        EWageAccountOn sbsWageAccountOn = MoreObjects.firstNonNull(payrollItemType.getSbsWageAccountOn(), EWageAccountOn.DAY);

        boolean sbsCorrectionFactorEnabled = wageTypeCalculationResult.isSbsCorrectionFactorEnabled();
        BigDecimal sbsCorrectionFactor = wageTypeCalculationResult.getSbsCorrectionFactor();

        BigDecimal times = wageTypeCalculationResult.getTimes();
        // Only the times column is corrected: times 7.5 with factor 0.8 gives 6.00 after HALF_UP
        // rounding to two places. The correction factor must be non-null when enabled.
        BigDecimal timesWithCorrection = sbsCorrectionFactorEnabled ?
                times.multiply(sbsCorrectionFactor).setScale(2, RoundingMode.HALF_UP) :
                times;

        // Exported factors are added in the fixed order times, factor, value; a null flag counts
        // as false.
        List<BigDecimal> factorsBuilder = Lists.newArrayList();

        if (Objects.equals(Boolean.TRUE, flagExportTimes)) {
            factorsBuilder.add(timesWithCorrection);
        }
        if (Objects.equals(Boolean.TRUE, flagExportFactor)) {
            factorsBuilder.add(wageTypeCalculationResult.getFactor());
        }
        if (Objects.equals(Boolean.TRUE, flagExportValue)) {
            factorsBuilder.add(wageTypeCalculationResult.getValue());
        }

        int currentSize = factorsBuilder.size();
        // Pads the list to five entries, e.g. times and value flags set gives [times, value, 0, 0,
        // 0].
        int missing = 5 - currentSize;

        IntStream.range(0, missing).forEach(i -> factorsBuilder.add(BigDecimal.ZERO));

        Iterable<BigDecimal> factors = ImmutableList.copyOf(factorsBuilder);

        // The zero check covers only the exported factors, so a result with a non-zero but
        // unexported value can still be skipped.
        boolean allZero = BigDecimalHelper.allZero(factors);
        if (allZero && !exportZero) {
            return Optional.empty();
        }

        ImmutableList.Builder<String> rowPartsBuilder = ImmutableList.builder();

        // A four-digit year keeps only its last two digits.
        String year = StringUtils.right(Integer.toString(localDate.get(ChronoField.YEAR)), 2);
        rowPartsBuilder.add(year);

        String month = from(localDate.getMonthValue(), 2);
        rowPartsBuilder.add(month);

        // Any setting other than DAY writes "00" as the day.
        String dayOfMonth = sbsWageAccountOn == EWageAccountOn.DAY ? from(localDate.getDayOfMonth(), 2) : from(0, 2);
        rowPartsBuilder.add(dayOfMonth);

        // Left-padded with zeros to six characters; a null personal number becomes all zeros.
        String personalNumber = from(user.getPersonalNumber(), 6);
        rowPartsBuilder.add(personalNumber);

        // A null wage type number also becomes "0000".
        Integer wageTypeNumber = payrollItemType.getWageTypeNumber();
        String wageType = from(wageTypeNumber, 4);
        rowPartsBuilder.add(wageType);

        BigDecimal amountValue = wageTypeCalculationResult.getValue();
        // The sign comes from the value alone, even when the value is not exported; all factor
        // fields are written as absolute values, e.g. a value of -12.50 gives sign "1" and a field
        // of "00001250".
        boolean negative = amountValue.compareTo(BigDecimal.ZERO) < 0;
        String sign = negative ? "1" : "0";
        rowPartsBuilder.add(sign);

        for (BigDecimal factor : factors) {

            BigDecimal safeValue = factor.abs();

            // Written in hundredths: 12.345 becomes 1234 and then "00001234".
            String valueString = from(safeValue, 8);
            rowPartsBuilder.add(valueString);
        }

        // Left-padded with zeros to twelve characters.
        String costCenterString = StringUtils.leftPad(costCenter, 12, "0");
        rowPartsBuilder.add(costCenterString);

        // cost center take over
        String costCenterTakeOverString = StringUtils.leftPad(costCenterTakeOver, 12, "0");
        // A cost bearer with no digits becomes twelve zeros.
        rowPartsBuilder.add(costCenterTakeOverString);

        // babz
        rowPartsBuilder.add("000");

        // frei-f
        rowPartsBuilder.add("0");

        // ada
        rowPartsBuilder.add("  ");

        // currency
        String currency = this.companyConfig.getSbsCurrency();
        // The configured currency is written as is, without padding or trimming.
        rowPartsBuilder.add(currency);

        // correction date
        rowPartsBuilder.add("000000");

        // Trailing 56 spaces that close the row.
        rowPartsBuilder.add(EMPTY_56);

        Iterable<String> rowParts = rowPartsBuilder.build();

        String content = ROW_PART_JOINER.join(rowParts);

        return Optional.of(content);
    }

    /**
     * Splits the input at every CR or LF character; runs of separators count as one, so blank
     * lines and CRLF pairs yield no empty rows. Each row becomes 19 name/value pairs in column
     * order.
     */
    @VisibleForTesting
    @Nonnull
    public Iterable<Iterable<Pair<String, String>>> read(@NonNull final String input) {

        String[] rows = StringUtils.split(input, "\r\n");

        ImmutableList.Builder<Iterable<Pair<String, String>>> sbsRowsBuilder = ImmutableList.builder();

        for (String row : rows) {

            ImmutableList.Builder<Pair<String, String>> sbsRowBuilder = ImmutableList.builder();

            // A fresh counter for each row; consume reads and advances it, so the calls must stay
            // in column order.
            final AtomicInteger position = new AtomicInteger();

            sbsRowBuilder.add(consume(row, "year", position, 2));
            sbsRowBuilder.add(consume(row, "month", position, 2));
            sbsRowBuilder.add(consume(row, "lastday", position, 2));
            sbsRowBuilder.add(consume(row, "personal number", position, 6));
            sbsRowBuilder.add(consume(row, "wage type", position, 4));
            sbsRowBuilder.add(consume(row, "sign", position, 1));
            sbsRowBuilder.add(consume(row, "factor a", position, 8));
            sbsRowBuilder.add(consume(row, "factor b", position, 8));
            sbsRowBuilder.add(consume(row, "factor c", position, 8));
            sbsRowBuilder.add(consume(row, "factor d", position, 8));
            sbsRowBuilder.add(consume(row, "factor e", position, 8));
            sbsRowBuilder.add(consume(row, "cost center", position, 12));
            sbsRowBuilder.add(consume(row, "cost center take over", position, 12));
            sbsRowBuilder.add(consume(row, "babz", position, 3));
            sbsRowBuilder.add(consume(row, "frei-f", position, 1));
            sbsRowBuilder.add(consume(row, "ada", position, 2));
            sbsRowBuilder.add(consume(row, "currency", position, 1));
            sbsRowBuilder.add(consume(row, "correction date", position, 6));
            sbsRowBuilder.add(consume(row, "const 56", position, 56));

            ImmutableList<Pair<String, String>> sbsRow = sbsRowBuilder.build();

            sbsRowsBuilder.add(sbsRow);
        }

        return sbsRowsBuilder.build();
    }

    @Nonnull
    private static Pair<String, String> consume(
            @NonNull final String row,
            @NonNull final String name,
            @NonNull final AtomicInteger position,
            final int length) {
        // getAndAdd returns the old position as the start, e.g. start 0 with length 2 reads [0, 2)
        // and leaves the position at 2.
        int start = position.getAndAdd(length);
        int end = position.get();

        // StringUtils.substring clamps to the row length, so a short row gives shortened or empty
        // values instead of an exception.
        String value = StringUtils.substring(row, start, end);

        return Pair.of(name, value);
    }

    /**
     * Scales by 100 and truncates toward zero through intValue: 3.456 becomes 345, which gives
     * "00000345" at length 8; a null value gives all zeros.
     */
    @Nonnull
    private static String from(@Nullable final BigDecimal bigDecimal, final int length) {
        BigDecimal safeValue = MoreObjects.firstNonNull(bigDecimal, BigDecimal.ZERO);
        Integer intValue = safeValue.multiply(BigDecimal.valueOf(100)).intValue();
        return from(intValue, length);
    }

    /**
     * Left-pads the decimal text with zeros to the given length; a null value is written as zero.
     */
    @Nonnull
    private static String from(@Nullable final Integer value, final int length) {
        Integer safeValue = MoreObjects.firstNonNull(value, 0);
        return StringUtils.leftPad(Integer.toString(safeValue), length, "0");
    }
}
