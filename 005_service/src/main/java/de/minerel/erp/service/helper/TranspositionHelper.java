package de.minerel.erp.service.helper;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ArrayTable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import de.minerel.erp.service.model.internal.transposition.Cell;
import de.minerel.erp.service.model.internal.transposition.Column;
import de.minerel.erp.service.model.internal.transposition.MeasurementPositionStandardToTranspose;
import de.minerel.erp.service.model.internal.transposition.MeasurementPositionTransposedToStandard;
import de.minerel.erp.service.model.internal.transposition.MeasurementPositionsTransposed;
import de.minerel.erp.service.model.internal.transposition.MeasurementTransposedRemark;
import de.minerel.erp.service.model.internal.transposition.Row;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

import static com.google.common.base.MoreObjects.firstNonNull;
import static com.google.common.collect.Iterables.isEmpty;
import static de.lanneria.common.helper.DateTimeHelper.thisMonth;
import static de.lanneria.common.helper.IterableHelper.stream;
import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;
import static java.math.BigDecimal.ZERO;

/**
 * Helper class for all transposition procedures.<br>
 * All relevant methods are to be found here, such as:
 * <ul>
 *     <li>{@link #product(MeasurementPositionStandardToTranspose)} for the product of all factors</li>
 *     <li>{@link #transpose(Pair)} transpose all rows and columns</li>
 *     <li>{@link #valuesForRow(List, List, int)} all calculated values for a single row</li>
 *     <li>{@link #addToNull(BigDecimal, BigDecimal)} add two possibly nullables</li>
 *     <li>{@link #columnKey(MeasurementPositionStandardToTranspose)} calculate the KEY for a COLUMN</li>
 *     <li>{@link #rowKey(MeasurementPositionStandardToTranspose)} calculate the KEY for a ROW</li>
 *     <li>{@link #MEASUREMENT_POSITION_STANDARD_TO_TRANSPOSE_COMPARATOR} sort a bunch of {@link MeasurementPositionStandardToTranspose}</li>
 * </ul>
 */
@Log4j2
public class TranspositionHelper {

    /**
     * If set to FALSE (default), entries with a NULL amount are skipped when untransposing the data<br>
     * Otherwise, if set to TRUE, they are kept and get a product of ZERO
     */
    private static final Boolean TRANSPOSE_BACK__KEEP_NULL_AMOUNTS = FALSE;

    /**
     * By default no FACTOR is set on entries created by untransposing
     */
    private static final BigDecimal DEFAULT_TRANSPOSE_BACK_FACTOR = null;

    /**
     * Nulls always last
     */
    private static final Ordering<Comparable<Integer>> COMPARE_NULLS_LAST = Ordering.natural()
                                                                                     .nullsLast();

    /**
     * Comparator that sorts on the Transposed sort index coming from the source<br>
     * With null last, in case there's nothing set
     */
    public static final Comparator<MeasurementPositionStandardToTranspose> MEASUREMENT_POSITION_STANDARD_TO_TRANSPOSE_COMPARATOR
            = (left, right) -> {
        // Positions without a sort index come after all indexed ones. Among equal indices the
        // standard sequence number decides, again with nulls last.
        final int first = COMPARE_NULLS_LAST.compare(left.getTransposedSortIndex(),
                                                     right.getTransposedSortIndex());
        if (0 != first) {
            return first;
        }
        return COMPARE_NULLS_LAST.compare(left.getSequenceNumberMeasurementStandard(),
                                          right.getSequenceNumberMeasurementStandard());
    };

    /**
     * On some rows we do not have any remarks set, so we'll use this generic KEY
     */
    public static final String DEFAULT_ROW_KEY = StringUtils.EMPTY;

    /**
     * A {@link MeasurementPositionsTransposed} is a Bunch of {@link MeasurementPositionStandardToTranspose}<br>
     * That are arranged alongside columns and TRANSPOSED by their remarks
     *
     * @param pair measurement remarks + MeasurementPositions
     *
     * @return prepared {@link MeasurementPositionsTransposed} with values to be displayed to the end user
     */
    @Nonnull
    public static MeasurementPositionsTransposed transpose(@NonNull final Pair<Iterable<MeasurementTransposedRemark>, Iterable<MeasurementPositionStandardToTranspose>> pair) {
        final Iterable<MeasurementTransposedRemark> measurementTransposedRemarks = pair.getLeft();
        final Iterable<MeasurementPositionStandardToTranspose> measurementPositionsToTranspose = pair.getRight();

        // Row order comes from the unsorted input (first occurrence of each trimmed remark) plus
        // the stored transposed remarks, not from the sort below, so re-sorting positions never
        // reorders rows.
        final List<String> remarksSortingKept = remarksSortingKept(measurementPositionsToTranspose,
                                                                   MeasurementPositionStandardToTranspose::getRemarks,
                                                                   measurementTransposedRemarks);

        //~ order by SOURCE sort index ASC, then by standard sequence number
        final Iterable<MeasurementPositionStandardToTranspose> measurementPositionsToTransposeSorted = ImmutableList.copyOf(stream(
                                                                                                                                   measurementPositionsToTranspose)
                                                                                                                                   .sorted(MEASUREMENT_POSITION_STANDARD_TO_TRANSPOSE_COMPARATOR)
                                                                                                                                   .iterator());

        //~ build array of rows each containing Measurement Positions
        final LinkedHashMap<String, List<Pair<MeasurementPositionStandardToTranspose, Integer>>> measurementPositionsPerRow = Maps.newLinkedHashMap();

        //~ build array of columns each containing Measurement Positions
        final Map<String, List<MeasurementPositionStandardToTranspose>> measurementPositionsPerColumn = Maps.newLinkedHashMap();

        //~ put the column key here, and keep them sorted
        final Set<String> columnKeysSorted = Sets.newLinkedHashSet();

        measurementPositionsToTransposeSorted.forEach(measurementPositionStandardToTranspose -> {
            final Integer sequenceNumberStandard = measurementPositionStandardToTranspose.getSequenceNumberMeasurementStandard();

            final String rowKey = rowKey(measurementPositionStandardToTranspose);
            // getOrDefault hands back a fresh list that is not in the map yet, so the put below is
            // what stores it; without it every entry would be lost.
            final List<Pair<MeasurementPositionStandardToTranspose, Integer>> measurementPositionPerRow = measurementPositionsPerRow.getOrDefault(
                    rowKey,
                    Lists.newArrayList());
            measurementPositionPerRow.add(Pair.of(measurementPositionStandardToTranspose, sequenceNumberStandard));
            measurementPositionsPerRow.put(rowKey, measurementPositionPerRow);

            final String columnKey = columnKey(measurementPositionStandardToTranspose);
            final List<MeasurementPositionStandardToTranspose> measurementPositionPerColumn = measurementPositionsPerColumn.getOrDefault(
                    columnKey,
                    Lists.newArrayList());
            measurementPositionPerColumn.add(measurementPositionStandardToTranspose);
            measurementPositionsPerColumn.put(columnKey, measurementPositionPerColumn);

            columnKeysSorted.add(columnKey);
        });

        final ImmutableList.Builder<Column> columnBuilder = ImmutableList.builder();
        int transposedSortIndex = 0;
        // Columns are numbered 0, 1, 2... in the order their key first appeared among the sorted
        // positions; unTranspose sorts columns by this index.
        for (final String columnKey : columnKeysSorted) {
            final List<MeasurementPositionStandardToTranspose> columnValues = measurementPositionsPerColumn.get(columnKey);

            //~ sum of the products of all entries in this column
            final Optional<BigDecimal> amountAggregatedCandidate = columnValues.stream()
                                                                               .map(TranspositionHelper::product)
                                                                               .filter(Optional::isPresent)
                                                                               .map(Optional::get)
                                                                               .reduce(BigDecimal::add);

            // Every column key was added together with at least one position, so next() cannot
            // fail. Only this first entry in sort order supplies the SSPN, texts, unit, prices and
            // quotation link; later entries' values are ignored.
            final MeasurementPositionStandardToTranspose firstMeasurementPosition = columnValues.iterator()
                                                                                                .next();

            //~ check this column (entry had SSPN) for a LINK with a QUOTATION_POSITION here
            final Long quotationPositionId = firstMeasurementPosition.getQuotationPositionId();

            final String surrogatePositionNumber = firstMeasurementPosition.getSurrogatePositionNumber();
            // Column total example: products 2, none and 3 give an amount of 5, and with a squad
            // wage of 1.5 per unit the squad wage total is 7.5. With no product at all the amount
            // is ZERO, and a missing wage counts as ZERO.
            final BigDecimal squadWagePerUnit = firstMeasurementPosition.getSquadWagePerUnit();

            final String shortText = firstMeasurementPosition.getShortText();
            final String unit = firstMeasurementPosition.getUnit();
            final BigDecimal pricePerUnit = firstMeasurementPosition.getPricePerUnit();

            //~ cumulated amount for ALL of these entries with that very same surrogate position number
            final BigDecimal amountAggregated = amountAggregatedCandidate.orElse(ZERO);

            //~ the SQUAD_WAGE_PER_UNIT MUST BE the same, always take the first value and multiply
            // it with the aggregated amount
            final BigDecimal squadWageAggregated = amountAggregated
                    .multiply(firstNonNull(squadWagePerUnit,
                                           BigDecimal.ZERO));

            //~ create a prepared column
            columnBuilder.add(Column.of(columnKey,

                                        //~ used for the table building
                                        surrogatePositionNumber,

                                        //~ shown in table, could be NULL
                                        shortText,
                                        unit,
                                        squadWagePerUnit,
                                        squadWageAggregated,
                                        amountAggregated,
                                        pricePerUnit,

                                        //~ for column sorting
                                        transposedSortIndex++,

                                        //~ QUOTATION_POSITION_ID (might be NULL)
                                        quotationPositionId

            ));
        }
        //~ all columns as a list
        final List<Column> columns = columnBuilder.build();

        //~ we need to always continue on the sequence
        final ImmutableList.Builder<Row> rowsBuilder = ImmutableList.builder();
        // Transposed sequence numbers run on across rows, so each row's cells start where the
        // previous row stopped. With 3 columns, row one gets 0..2 and row two 3..5. The row's own
        // number is read after the increment, giving 3 and 6, one past the row's last cell.
        final AtomicInteger sequenceNumberTransposedTLRB = new AtomicInteger(0);
        remarksSortingKept.forEach(remark -> {
            // Remarks that only exist as stored transposed remarks have no positions. They still
            // produce a row with an empty cell in every column.
            final List<Pair<MeasurementPositionStandardToTranspose, Integer>> value = MoreObjects.firstNonNull(measurementPositionsPerRow.get(
                    remark), ImmutableList.of());
            final Map<String, Cell> valuesForRow = valuesForRow(columns,
                                                                value,
                                                                sequenceNumberTransposedTLRB.get());

            //~ add up this entry, next sequence value will be #SIZE of this array
            sequenceNumberTransposedTLRB.addAndGet(valuesForRow.size());

            rowsBuilder.add(Row.of(remark,

                                   //~ as prepared for calculations and sorting
                                   sequenceNumberTransposedTLRB.get(),

                                   //~ contains ALL entries of this row
                                   valuesForRow));
        });

        //~ rows of each single (cell) value
        final List<Row> rows = rowsBuilder.build();

        return MeasurementPositionsTransposed.of(columns,
                                                 rows,

                                                 //~ no messages on this call
                                                 ImmutableList.of());
    }

    /**
     * In order to keep the sort of the rows ALWAYS the same, we check two sources for REMARKS<br>
     * The source is the list itself, and the LINKED/MAPPED transposed rows
     *
     * @param input                        to split up for unique remarks
     * @param remarkFunction               function to apply for fetching the remark
     * @param measurementTransposedRemarks linked possible transposed remarks
     * @param <T>                          any type using the def
     *
     * @return list of kept sorted distinct remarks
     */
    @Nonnull
    public static <T> List<String> remarksSortingKept(@NonNull final Iterable<T> input,
                                                      @NonNull final Function<T, String> remarkFunction,
                                                      @NonNull final Iterable<MeasurementTransposedRemark> measurementTransposedRemarks) {

        // Remarks are trimmed and null becomes empty, so the empty string is a row key like any
        // other. distinct keeps the order of first occurrence.
        final List<String> remarksSortingKept = stream(input)
                .map(item -> {
                    final String remark = remarkFunction.apply(item);
                    return StringUtils.trimToEmpty(remark);
                })
                .distinct()

                //~ sort order REMAINS THE SAME, can be initial sort order, or changed by appending more and more (distinct) remarks
                .collect(Collectors.toList());

        for (final MeasurementTransposedRemark measurementTransposedRemark : measurementTransposedRemarks) {
            final String remark = measurementTransposedRemark.getRemark();
            // Stored row indices are 1-based. An index up to size + 1 inserts, and size + 1
            // appends. Larger ones are dropped, and remarks already present are not moved. Each
            // insert shifts later entries, so the result depends on the order of the stored
            // remarks. Example: [a, b] with c at row 2 gives [a, c, b].
            final int rowIndex = measurementTransposedRemark.getRowIndex() - 1;
            final boolean fits = remarksSortingKept.size() >= rowIndex;
            final boolean exists = remarksSortingKept.contains(remark);
            if (fits && !exists) {
                remarksSortingKept.add(rowIndex, remark);
            }
        }

        return remarksSortingKept;
    }

    /**
     * Includes all {@link Cell}s for its given row<br>
     * Each cell is aligned alongside a column and MUST always be present<br>
     * Even if the cell has no real value, it is added with a NULL amount
     *
     * @param columns                                all arranged and sorted columns
     * @param measurementPositionsToTransposesPair   measurement position
     * @param sequenceNumberTransposedInitialFromRow the TRANSPOSED sequence number for the very first calculation<br>
     *                                               In the first this might be 0, or if added on an existing list, this is the last(+1) sequence number
     *
     * @return mapped cell values for a single row
     */
    @Nonnull
    @VisibleForTesting
    static Map<String, Cell> valuesForRow(@NonNull final List<Column> columns,
                                          @NonNull final List<Pair<MeasurementPositionStandardToTranspose, Integer>> measurementPositionsToTransposesPair,
                                          final int sequenceNumberTransposedInitialFromRow) {

        final Map<String, Cell> cells = Maps.newLinkedHashMap();

        //~ every column that got at least one entry in this row
        final Set<String> columnsNotEmpty = Sets.newHashSet();

        int index = 0;
        for (final Pair<MeasurementPositionStandardToTranspose, Integer> measurementPositionToTransposesPair : measurementPositionsToTransposesPair) {
            final MeasurementPositionStandardToTranspose measurementPositionStandardToTranspose = measurementPositionToTransposesPair.getLeft();

            final String columnKey = columnKey(measurementPositionStandardToTranspose);
            // An entry with neither amount nor factors adds nothing but still creates the cell, so
            // the column counts as filled even though its amount may stay null.
            final BigDecimal amount = product(measurementPositionStandardToTranspose).orElse(null);
            final LocalDate accountingMonth = measurementPositionStandardToTranspose.getAccountingMonth();

            //~ above all the cells we have the first entry and take the SEQUENCE #01 from it
            //~ next values are all THE SAME
            final Integer sequenceNumberStandard = cells.containsKey(columnKey) ? cells.get(columnKey)
                                                                                       .getSequenceNumberMeasurementStandard() : measurementPositionToTransposesPair.getRight();
            // index++ is evaluated only for a column's first entry, so each column gets exactly
            // one transposed number in this row. Example starting at 6 with entries in B, A, B and
            // none in C: B is 6, A is 7, and the empty C becomes 8.
            final Integer sequenceNumberTransposed = cells.containsKey(columnKey) ? cells.get(columnKey)
                                                                                         .getSequenceNumberMeasurementTransposed() : sequenceNumberTransposedInitialFromRow + index++;

            //~ already present value 0..N?
            final BigDecimal valuePresent = cells.containsKey(columnKey) ? cells.get(columnKey)
                                                                                .getAmount() : null;
            final Iterable<Long> measurementPositionIdsPresent = cells.containsKey(columnKey) ? cells.get(columnKey)
                                                                                                     .getMeasurementPositionIds() : ImmutableSet.of();

            //~ add up the to-be-calculated value
            final BigDecimal amountNew = addToNull(amount, valuePresent);

            final Long measurementPositionId = measurementPositionStandardToTranspose.getId();
            // Ids are collected as a set, so a repeated id is kept once. An entry without an id
            // leaves the set unchanged.
            final Iterable<Long> measurementPositionIds = null != measurementPositionId ? ImmutableSet.<Long>builder()
                                                                                                      .addAll(measurementPositionIdsPresent)
                                                                                                      .add(measurementPositionId)
                                                                                                      .build() : measurementPositionIdsPresent;

            // A merged cell keeps the standard and transposed numbers of its first entry but takes
            // the accounting month of the latest one.
            final Cell cell = Cell.of(columnKey,
                                      amountNew,
                                      sequenceNumberStandard,
                                      sequenceNumberTransposed,
                                      accountingMonth,
                                      measurementPositionIds);
            cells.put(columnKey, cell);
            columnsNotEmpty.add(columnKey);
        }

        //~ columns without any entry in this row get an empty cell
        final Set<String> allColumnIds = columns.stream()
                                                .map(Column::getId)
                                                .collect(Collectors.toSet());
        final Sets.SetView<String> difference = Sets.difference(allColumnIds,
                                                                columnsNotEmpty);

        // Empty cells are numbered after all filled cells of the row, in the iteration order of
        // the hash-based column set rather than in column order.
        final Set<String> columnIdsToBePopulatedWithZero = difference.immutableCopy();
        for (final String columnIdToBeZero : columnIdsToBePopulatedWithZero) {
            cells.put(columnIdToBeZero,
                      Cell.of(columnIdToBeZero,
                              null, //~ no amount, treated as zero
                              0,    //~ no real number, never mind
                              sequenceNumberTransposedInitialFromRow + index++,
                              thisMonth(), //~ we'll take the current month for ALL of THEM, no specific here
                              ImmutableSet.of()));
        }

        // The copy keeps insertion order: columns filled in order of first entry, then empty ones.
        // When every entry belongs to one of the columns, its size is the column count, which
        // transpose uses to advance the sequence.
        return ImmutableMap.copyOf(cells);
    }

    /**
     * Merge TWO values to the sum of them, but keep NULLS due to the business logic<br>
     * E.g. merging one entry with no amount with another entry, which has the collected amount for this row, must always show the amount<br>
     *
     * @param left  value or NULL
     * @param right (also maybe) RIGHT value
     *
     * @return sum of them, or NULL of both are null
     */
    @Nullable
    @VisibleForTesting
    static BigDecimal addToNull(@Nullable final BigDecimal left,
                                @Nullable final BigDecimal right) {
        // Null means no value rather than zero. Null + 5 gives 5 and only null + null stays null,
        // so an empty cell stays distinguishable from a zero total.
        if (null == left && null == right) {
            return null;
        }

        if (null == left) {
            return right;
        }

        if (null == right) {
            return left;
        }

        return left.add(right);
    }

    /**
     * <p>
     * Calculate the COLUMN key, in order to identify it, and allow MORE THAN ONE column
     * for a series of values<br>
     * Single positions (e.g. 2.3.4.1) may be issued a couple of times, and
     * they have individual remarks.<br>
     * Those exactly ONE position number must always be ALIGNED UNDER EACH OF THEIR remarks,
     * so that they are on the same vertical row<br>
     * </p><p>
     * Since a single column is linked to a POSITION NUMBER (SSPN), the
     * <u><b>SSPN MUST BE UNIQUE FOR EVERY POSITION ...</b></u><br>
     * </p>
     *
     * @param measurementPositionStandardToTranspose data
     *
     * @return columns identification key
     */
    @Nonnull
    @VisibleForTesting
    static String columnKey(@NonNull final MeasurementPositionStandardToTranspose measurementPositionStandardToTranspose) {
        // Positions sharing this number land in the same column whatever their remarks.
        return measurementPositionStandardToTranspose.surrogatePositionNumber();
    }

    /**
     * <p>
     * Calculate the ROW key, in order to identify it<br>
     * The ROW are usually linked to some remarks, that have been given by the end-user,
     * stored in each single {@link MeasurementPositionStandardToTranspose#getRemarks()}
     * </p>
     *
     * @param measurementPositionCommon data
     *
     * @return row identification key
     */
    @Nonnull
    @VisibleForTesting
    static String rowKey(@NonNull final MeasurementPositionStandardToTranspose measurementPositionCommon) {
        // Null and whitespace-only remarks both map to the empty key, and remarks differing only
        // by outer whitespace share a row.
        final String remarks = measurementPositionCommon.getRemarks();
        return StringUtils.trimToEmpty(remarks);
    }

    /**
     * Given the transposed data, we try to undo the transposition, to set all entries back to its
     * TL(right)RB (top-left (to right)-bottom) order<br>
     * <div style="color: red"><b>This might be one of the more complex algorithms</b></div>
     *
     * @param measurementPositionsTransposed to be undone
     *
     * @return all remarks of the rows and the entries in standard mode
     */
    @Nonnull
    public static Pair<Iterable<String>, Iterable<MeasurementPositionTransposedToStandard>> unTranspose(@NonNull final MeasurementPositionsTransposed measurementPositionsTransposed) {

        //~ building all entries for TB(down)RL(left) sort order
        final ImmutableList.Builder<MeasurementPositionTransposedToStandard> measurementPositionTransposedToStandardBuilder = ImmutableList.builder();

        //~ sort the unsorted columns in order to track all values (for all columns) in each single
        // row and its transposed INDEX
        final Iterable<Column> unsortedColumns = measurementPositionsTransposed.getColumns();

        //~ get to correct sort order
        final Iterable<Column> sortedColumns = stream(unsortedColumns).sorted(Comparator.comparingInt(
                            Column::getTransposedSortIndex))
                                                                      .collect(Collectors.toList());

        //~ similarly sort the unsorted rows
        final Iterable<Row> unsortedRows = measurementPositionsTransposed.getRows();
        //~ all rows SORTED by their actual transposed index
        final Iterable<Row> sortedRows = stream(unsortedRows).sorted(Comparator.comparingInt(Row::getSequentialNumber))
                                                             .collect(Collectors.toList());

        //~ collect any unused remarks
        final Set<String> nonUsedRemarks = Sets.newLinkedHashSet();

        //~ only with both rows and columns there is a matrix to untranspose
        if (!isEmpty(sortedRows) && !isEmpty(sortedColumns)) {
            //~>index of resulting rows, we'll simulate a kinda table, where ALL rows are shown, thereafter columns sorted by position
            int sequenceNumberStandard = 0;

            //~ new list AFTER UNTRANSPOSED indexing (row sorted, column sorted)
            int sequenceNumberTransposed = 0;

            //~ all remarks simulate each single line
            final Iterable<String> rowKeys = ImmutableList.copyOf(stream(sortedRows).map(Row::getRemarks)
                                                                                    .map(StringUtils::trimToEmpty)
                                                                                    .map(item -> StringUtils.defaultIfEmpty(
                                                                                            item,
                                                                                            DEFAULT_ROW_KEY))
                                                                                    .iterator());

            //~ each position is a single column
            final Iterable<String> columnKeys = ImmutableList.copyOf(stream(sortedColumns).map(Column::getId)
                                                                                          .map(StringUtils::trimToEmpty)
                                                                                          .iterator());

            //~ row x column matrix
            final Table<String, String, Cell> table = ArrayTable.create(rowKeys,
                                                                        columnKeys);

            //~ in order to work complete (TL)RB (TOP-LEFT (RIGHT) BOTTOM), we need to query per column first
            for (final Column column : sortedColumns) {
                // The table holds one row per trimmed remark, so two rows whose remarks trim to
                // the same text make ArrayTable.create throw. A slot not filled here stays null
                // and is read below without a check, which relies on every row carrying a cell for
                // every column, as valuesForRow produces.
                final String columnKey = column.getId();

                for (final Row row : sortedRows) {
                    final Map<String, Cell> cells = row.getCells();
                    if (cells.containsKey(columnKey)) {
                        final String remarks = StringUtils.trimToEmpty(row.getRemarks());
                        final String rowKey = StringUtils.defaultIfEmpty(remarks,
                                                                         DEFAULT_ROW_KEY);
                        final Cell cell = cells.get(columnKey);

                        //~ single cell result
                        table.put(rowKey,
                                  columnKey,
                                  cell);
                    }
                    //~ else empty cell
                }
            }

            // The first row also hosts placeholder entries for columns that have no amount in any
            // row.
            boolean firstRow = true;
            //~ iterate the rows, and per row all columns
            for (final String remarks : table.rowKeySet()) {
                //~ row updated/added based on a column?
                boolean found = false;
                for (final Column column : sortedColumns) {
                    final String columnKey = column.getId();

                    //~ NOTE: SSPN must not change for an entry column
                    final String positionNumber = column.getSurrogatePositionNumber();

                    //~ NOT part of the STANDARD mode!!!! DONT USE for standard, always preserving rights SORT sequence
                    final Integer transposedSortIndex = column.getTransposedSortIndex();

                    //~ QUOTATION_POSITION_ID (might be NULL)
                    final Long quotationPositionId = column.getPositionId();

                    //~ the cell of this row within this column
                    final Cell cell = table.get(remarks,
                                                columnKey);

                    //~ amount in each cell
                    final BigDecimal amount = cell.getAmount();
                    // With the flag FALSE a null amount produces no entry at all. The reference
                    // comparison holds because the flag is the canonical Boolean constant.
                    if (null == amount && TRANSPOSE_BACK__KEEP_NULL_AMOUNTS != TRUE) {
                        continue;
                    }
                    // The product mirrors the amount, with ZERO for null. The factors stay unset
                    // because a cell only carries the already multiplied value.
                    final BigDecimal product = MoreObjects.firstNonNull(cell.getAmount(),
                                                                        BigDecimal.ZERO);

                    //~ EVERY SINGLE MEASUREMENT_POSITION
                    final LocalDate accountingMonth = cell.getAccountingMonth();

                    // A cell that merged several positions yields one entry with the summed amount
                    // and only the first id its set iterates; an empty set gives null.
                    final Long measurementPositionId = Iterables
                            .get(MoreObjects
                                         .firstNonNull(cell.getMeasurementPositionIds(),
                                                       ImmutableSet.of()), 0, null);

                    //~ since this entry is calculated from a TRANSPOSED set, no factors are set
                    final MeasurementPositionTransposedToStandard measurementPositionTransposedToStandard = MeasurementPositionTransposedToStandard.of(
                            positionNumber,
                            amount,
                            remarks,
                            accountingMonth,
                            DEFAULT_TRANSPOSE_BACK_FACTOR,
                            DEFAULT_TRANSPOSE_BACK_FACTOR,
                            DEFAULT_TRANSPOSE_BACK_FACTOR,
                            product,
                            sequenceNumberStandard++,
                            sequenceNumberTransposed++,
                            transposedSortIndex,
                            measurementPositionId,
                            quotationPositionId);

                    // Both counters advance together, row by row and column by column within a
                    // row. Example with 2 rows and 3 filled columns: row one gets 0..2, row two
                    // 3..5.
                    measurementPositionTransposedToStandardBuilder.add(measurementPositionTransposedToStandard);

                    found = true;
                }

                //~ remark that is NOT found within the provided transposed data SOMEHOW
                if (!found) {
                    nonUsedRemarks.add(remarks);
                }

                //~ vertical check for each column, columns without any amount must be kept
                //~ by adding single entry / per column
                if (firstRow) {
                    for (final Column column : sortedColumns) {
                        final String positionNumber = column.getSurrogatePositionNumber();
                        final Integer transposedSortIndex = column.getTransposedSortIndex();

                        //~ QUOTATION_POSITION_ID (might be NULL)
                        final Long quotationPositionId = column.getPositionId();

                        final String columnKey = column.getId();
                        final Map<String, Cell> cellsInColumn = table.column(columnKey);
                        // A column gets a placeholder only when no row has an amount in it. With
                        // the flag TRUE any cell counts, so no placeholders are added.
                        final Optional<BigDecimal> first = cellsInColumn.values()
                                                                        .stream()
                                                                        .map(Cell::getAmount)
                                                                        .filter(item -> null != item || TRANSPOSE_BACK__KEEP_NULL_AMOUNTS)
                                                                        .findFirst();
                        if (first.isEmpty()) {
                            //~ EVERY SINGLE MEASUREMENT_POSITION
                            final LocalDate accountingMonth = thisMonth();

                            // The placeholder goes after the first row's entries and before the
                            // second row's. Example: columns A, B, C with B empty in every row
                            // give A 0, C 1 and B 2 in row one, then A 3 and C 4 in row two. It
                            // has a null amount, a ZERO product, no id, the first row's remarks
                            // and the current month.
                            final MeasurementPositionTransposedToStandard measurementPositionTransposedToStandard = MeasurementPositionTransposedToStandard.of(
                                    positionNumber,
                                    null,
                                    remarks,
                                    accountingMonth,
                                    DEFAULT_TRANSPOSE_BACK_FACTOR,
                                    DEFAULT_TRANSPOSE_BACK_FACTOR,
                                    DEFAULT_TRANSPOSE_BACK_FACTOR,
                                    ZERO,
                                    sequenceNumberStandard++,
                                    sequenceNumberTransposed++,
                                    transposedSortIndex,
                                    null,
                                    quotationPositionId);
                            measurementPositionTransposedToStandardBuilder.add(measurementPositionTransposedToStandard);
                        }
                    }
                }

                firstRow = false;
            }
        } else {
            //~ all accumulated rows here are just empty remarks
            for (final Row row : sortedRows) {
                // Without rows or columns no entries are produced, and these remarks are kept
                // untrimmed.
                final String remarks = row.getRemarks();
                if (StringUtils.isNotBlank(remarks)) {
                    nonUsedRemarks.add(row.getRemarks());
                }
            }
        }

        //~ ordered non-empty = all relevant (and implicitly sorted by {@link Iterable}<{@link Row}>)
        final ImmutableList<MeasurementPositionTransposedToStandard> transposedToStandardRows = measurementPositionTransposedToStandardBuilder.build();

        //~ unique list of all remarks
        final ImmutableSet<String> allRemarks = stream(sortedRows).map(Row::getRemarks)
                                                                  .collect(ImmutableSet.toImmutableSet());
        // Remarks are returned raw and untrimmed, in row order without duplicates, including rows
        // that produced no entry.
        return Pair.of(allRemarks, transposedToStandardRows);
    }

    /**
     * The amount and all factors of a {@link MeasurementPositionStandardToTranspose} are multiplied to a single number<br>
     * So the amount can be directly multiplied by the squad wage, and gets cumulated within
     * a single {@link BigDecimal}
     *
     * @param item to be transformed on a SINGLE entry
     *
     * @return the result of the multiplication, or empty if amount and all factors are NULL
     */
    @Nonnull
    @VisibleForTesting
    static Optional<BigDecimal> product(@NonNull final MeasurementPositionStandardToTranspose item) {

        final BigDecimal amount = item.getAmount();
        final BigDecimal factor1 = item.getFactor1();
        final BigDecimal factor2 = item.getFactor2();
        final BigDecimal factor3 = item.getFactor3();

        if (null == amount && null == factor1 && null == factor2 && null == factor3) {
            return Optional.empty();
        }

        // The result is present as soon as any one of amount or factors is set; how the null ones
        // are treated is left to ProductCalculatorHelper.
        return Optional.of(ProductCalculatorHelper.product(amount, factor1, factor2, factor3));
    }

}
