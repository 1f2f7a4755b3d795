/*
 * Converts measurement positions between the request and response types and the internal
 * transposition model, in both directions. mapToIntern splits a transposition request into a pair
 * of remark models and position models. The public map overloads turn the internal grid of
 * columns, rows with string-keyed cells, and remarks into the response type and back, and turn one
 * transposed-to-standard position into a flat untransposed bean. The private map overloads convert
 * the single pieces. The class holds no fields, so calls share no state and need no particular
 * order.
 */
package de.minerel.erp.service.service.mapper;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import de.lanneria.common.helper.IterableHelper;
import de.minerel.erp.common.request.measurement.MeasurementPositionToTransposeRequestItem;
import de.minerel.erp.common.request.measurement.MeasurementPositionsStandardToTransposeRequest;
import de.minerel.erp.common.request.measurement.MeasurementTransposedRemarkUpdateItem;
import de.minerel.erp.common.response.measurement.MeasurementPositionsTransposedCommon;
import de.minerel.erp.common.response.measurement.MeasurementPositionsUntransposedCommon;
import de.minerel.erp.common.response.measurement.MeasurementTransposedRemarkCommon;
import de.minerel.erp.service.model.internal.transposition.Cell;
import de.minerel.erp.service.model.internal.transposition.Column;
import de.minerel.erp.service.model.internal.transposition.MeasurementPositionStandardToTranspose;
import de.minerel.erp.service.model.internal.transposition.MeasurementPositionTransposedToStandard;
import de.minerel.erp.service.model.internal.transposition.MeasurementPositionsTransposed;
import de.minerel.erp.service.model.internal.transposition.MeasurementTransposedRemark;
import de.minerel.erp.service.model.internal.transposition.Row;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Service;

/**
 * Every converter is an overload named map, and the compiler picks one by argument type. So each
 * this::map reference inside a stream resolves to the converter for that stream's element type,
 * and a new overload with a clashing parameter type would change which one is picked.
 */
@Service
public class TranspositionMapper {

  /**
   * Pair of Iterables: First for {@link de.minerel.erp.service.model.internal.transposition.MeasurementTransposedRemark}, the other for {@link MeasurementPositionStandardToTranspose}
   *
   * @param measurementPositionsStandardToTransposeRequest the original Request containing {@link de.minerel.erp.common.request.measurement.MeasurementPositionToTransposeRequestItem}s and {@link MeasurementTransposedRemarkUpdateItem}s
   * @return a {@link org.apache.commons.lang3.tuple.Pair} of {@link Iterable}s: First for {@link de.minerel.erp.service.model.internal.transposition.MeasurementTransposedRemark}, the other for {@link MeasurementPositionStandardToTranspose}
   */
  @Nonnull
  public Pair<Iterable<MeasurementTransposedRemark>, Iterable<MeasurementPositionStandardToTranspose>>
  mapToIntern(@NonNull final MeasurementPositionsStandardToTransposeRequest measurementPositionsStandardToTransposeRequest) {

    // Both lists are read straight from the request, with no defaulting here; each element is
    // defaulted later by the per-item map.
    final List<MeasurementPositionToTransposeRequestItem> measurementPositions = measurementPositionsStandardToTransposeRequest.getMeasurementPositions();

    final List<MeasurementTransposedRemarkUpdateItem> measurementTransposedRemarkItems =
        measurementPositionsStandardToTransposeRequest.getMeasurementTransposedRemarkItems();

    // Streams over a list keep their order, so the i-th remark model comes from the i-th request
    // remark item; the Guava immutable list does not accept null elements.
    final ImmutableList<MeasurementTransposedRemark> left =
        IterableHelper.stream(measurementTransposedRemarkItems)
            .map(this::map)
            .collect(ImmutableList.toImmutableList());

    final ImmutableList<MeasurementPositionStandardToTranspose> right =
        IterableHelper.stream(measurementPositions)
            .map(this::map)
            .collect(ImmutableList.toImmutableList());

    // Callers tell the halves apart only by position: left holds the remarks, right holds the
    // positions.
    return Pair.of(left, right);
  }

  /**
   * Convert the request item {@link MeasurementTransposedRemarkUpdateItem} to the internal model
   * {@link de.minerel.erp.service.model.internal.transposition.MeasurementTransposedRemark}.
   *
   * @param measurementTransposedRemarkRequestItem the request model
   * @return the internal model
   * @see MeasurementTransposedRemark#of
   */
  @Nonnull
  private MeasurementTransposedRemark map(@NonNull final MeasurementTransposedRemarkUpdateItem measurementTransposedRemarkRequestItem) {

    // Remark text and row index are copied as they are, without the null defaults that the
    // position mapping below applies.
    return MeasurementTransposedRemark.of(measurementTransposedRemarkRequestItem.getRemark(),
                                          measurementTransposedRemarkRequestItem.getRowIndex());
  }

  /**
   * Convert the given {@link MeasurementPositionToTransposeRequestItem} as a request model to the internal business
   * layer usable pojo.
   *
   * @param measurementPositionToTransposeRequestItem the request model
   * @return the internal pojo
   * @see MeasurementPositionStandardToTranspose#of
   */
  @Nonnull
  private MeasurementPositionStandardToTranspose map(@NonNull final MeasurementPositionToTransposeRequestItem measurementPositionToTransposeRequestItem) {

    // The amount and the three factors pass through unchanged and may stay null; only remarks,
    // wages, price, short text and unit get defaults below.
    final BigDecimal amount = measurementPositionToTransposeRequestItem.getAmount();
    final BigDecimal factor1 = measurementPositionToTransposeRequestItem.getFactor1();
    final BigDecimal factor2 = measurementPositionToTransposeRequestItem.getFactor2();
    final BigDecimal factor3 = measurementPositionToTransposeRequestItem.getFactor3();
    // A missing remark becomes the empty string, so the internal position never carries a null
    // remark from this path.
    final String remarks = MoreObjects.firstNonNull(measurementPositionToTransposeRequestItem.getRemarks(), "");

    // The surrogate position number comes from a method on the request item, not from a stored
    // getter, and is passed on as it is.
    final String surrogatePositionNumber = measurementPositionToTransposeRequestItem.surrogatePositionNumber();

    final LocalDate accountingMonth = measurementPositionToTransposeRequestItem.getAccountingMonth();

    // A missing squad wage per unit becomes BigDecimal.ZERO, and a missing price per unit becomes
    // zero the same way on the next line.
    final BigDecimal squadWagePerUnit = MoreObjects.firstNonNull(measurementPositionToTransposeRequestItem.getSquadWagePerUnit(), BigDecimal.ZERO);

    final BigDecimal pricePerUnit = MoreObjects.firstNonNull(measurementPositionToTransposeRequestItem.getPricePerUnit(), BigDecimal.ZERO);

    // trimToEmpty turns null into "" and strips surrounding whitespace; for example, "  Wall "
    // becomes "Wall". Unit is handled the same way.
    final String shortText = StringUtils.trimToEmpty(measurementPositionToTransposeRequestItem.getShortText());

    final String unit = StringUtils.trimToEmpty(measurementPositionToTransposeRequestItem.getUnit());

    final Integer sequenceNumberMeasurementStandard = measurementPositionToTransposeRequestItem.getSequenceNumberMeasurementStandard();

    final Integer transposedSortIndex = measurementPositionToTransposeRequestItem.getTransposedSortIndex();

    // The item id and the position id are both Long and are kept apart only by the order of
    // arguments to of.
    final Long id = measurementPositionToTransposeRequestItem.getId();

    final Long positionId = measurementPositionToTransposeRequestItem.getPositionId();

    // of takes its arguments by position, and several neighbours share a type (amount and factors
    // are BigDecimal; the ids are Long), so a swap would still compile but store values in the
    // wrong fields. The surrogate number comes first here, not in the order the values were read.
    return MeasurementPositionStandardToTranspose.of(surrogatePositionNumber,
                                                     amount,
                                                     factor1,
                                                     factor2,
                                                     factor3,
                                                     remarks,
                                                     accountingMonth,
                                                     squadWagePerUnit,
                                                     pricePerUnit,
                                                     shortText,
                                                     unit,
                                                     sequenceNumberMeasurementStandard,
                                                     transposedSortIndex,
                                                     id,
                                                     positionId);
  }

  /**
   * Builds the response from the internal grid: columns, rows and remarks are each converted
   * element by element, in their iteration order, into immutable lists.
   */
  @Nonnull
  public MeasurementPositionsTransposedCommon map(@NonNull final MeasurementPositionsTransposed measurementPositionsTransposed) {

    final Iterable<Column> columns = measurementPositionsTransposed.getColumns();

    final Iterable<Row> rows = measurementPositionsTransposed.getRows();

    final Iterable<MeasurementTransposedRemark> measurementTransposedRemarks = measurementPositionsTransposed.getMeasurementTransposedRemarks();

    // Copying from the mapped iterator gives the same ordered, null-free immutable list as the
    // collector used for remarks.
    final List<MeasurementPositionsTransposedCommon.Column> columnsExternal =
        ImmutableList.copyOf(IterableHelper.stream(columns)
                                 .map(this::map)
                                 .iterator());

    final List<MeasurementPositionsTransposedCommon.Row> rowsExternal =
        ImmutableList.copyOf(IterableHelper.stream(rows)
                                 .map(this::map)
                                 .iterator());

    final List<MeasurementTransposedRemarkCommon> remarks =
        IterableHelper.stream(measurementTransposedRemarks)
            .map(this::map)
            .collect(ImmutableList.toImmutableList());

    return MeasurementPositionsTransposedCommon.of(columnsExternal,
                                                   rowsExternal,
                                                   remarks);
  }

  /**
   * Rebuilds the internal grid from a response-shaped object. Only its columns and rows are read;
   * the remarks come from the separate second argument instead.
   */
  @Nonnull
  public MeasurementPositionsTransposed map(@NonNull final MeasurementPositionsTransposedCommon measurementPositionsTransposedCommon,
                                            @NonNull final Iterable<MeasurementTransposedRemarkCommon> measurementTransposedRemarksCommon) {

    // stream() is called directly on these lists, so the columns and rows of the given object must
    // not be null or a NullPointerException follows.
    final List<MeasurementPositionsTransposedCommon.Column> columns = measurementPositionsTransposedCommon.getColumns();

    final List<MeasurementPositionsTransposedCommon.Row> rows = measurementPositionsTransposedCommon.getRows();

    final List<Column> columnsExternal =
        ImmutableList.copyOf(columns.stream()
                                 .map(this::map)
                                 .iterator());

    final List<Row> rowsExternal =
        ImmutableList.copyOf(rows.stream()
                                 .map(this::map)
                                 .iterator());

    // distinct removes repeats according to MeasurementTransposedRemark equality and, on this
    // ordered stream, keeps the first occurrence; the column and row lists get no such filtering.
    final Iterable<MeasurementTransposedRemark> measurementTransposedRemarks =
        IterableHelper.stream(measurementTransposedRemarksCommon)
            .map(this::map)
            .distinct()
            .collect(ImmutableList.toImmutableList());

    return MeasurementPositionsTransposed.of(columnsExternal, rowsExternal, measurementTransposedRemarks);
  }

  /**
   * Convert the given internal column model {@link Column} to the external DTO type {@link MeasurementPositionsTransposedCommon.Column}.
   *
   * @param column the model object to convert
   * @return the DTO
   * @see MeasurementPositionsTransposedCommon.Column#of
   */
  @Nonnull
  private MeasurementPositionsTransposedCommon.Column map(@NonNull final Column column) {

    // A field-by-field copy whose ten arguments must line up with the reverse converter below, so
    // that a column survives a round trip unchanged.
    return MeasurementPositionsTransposedCommon.Column.of(column.getId(),
                                                          column.getSurrogatePositionNumber(),
                                                          column.getShortText(),
                                                          column.getUnit(),
                                                          column.getSquadWagePerUnit(),
                                                          column.getSquadWageAggregated(),
                                                          column.getAmountAggregated(),
                                                          column.getPricePerUnit(),
                                                          column.getTransposedSortIndex(),
                                                          column.getPositionId());
  }

  /**
   * Convert the given external DTO type {@link MeasurementPositionsTransposedCommon.Column} to the internal column model {@link Column}.
   *
   * @param column the DTO to convert
   * @return the model object
   * @see Column#of
   */
  @Nonnull
  private Column map(@NonNull final MeasurementPositionsTransposedCommon.Column column) {

    // Mirrors the converter above in the same argument order; the aggregated wage and amount are
    // copied, not recomputed.
    return Column.of(column.getId(),
                     column.getSurrogatePositionNumber(),
                     column.getShortText(),
                     column.getUnit(),
                     column.getSquadWagePerUnit(),
                     column.getSquadWageAggregated(),
                     column.getAmountAggregated(),
                     column.getPricePerUnit(),
                     column.getTransposedSortIndex(),
                     column.getPositionId());
  }

  /**
   * Convert the given internal row model {@link Row} to the external DTO type {@link MeasurementPositionsTransposedCommon.Row}.
   *
   * @param row the model object to convert
   * @return the DTO
   * @see MeasurementPositionsTransposedCommon.Row#of
   */
  @Nonnull
  private MeasurementPositionsTransposedCommon.Row map(@NonNull final Row row) {

    // Maps.transformValues returns a lazy view backed by the row's cell map: the keys stay the
    // same, and each value is converted again on every access rather than once.
    final Map<String, MeasurementPositionsTransposedCommon.Cell> cellsMap = Maps.transformValues(row.getCells(), this::map);

    // Remarks and sequential number go out unchanged; only the inbound row converter applies
    // defaults for them.
    return MeasurementPositionsTransposedCommon.Row.of(row.getRemarks(), row.getSequentialNumber(), cellsMap);
  }

  /**
   * Map the internal model {@link de.minerel.erp.service.model.internal.transposition.MeasurementTransposedRemark}
   * to our external model type {@link MeasurementTransposedRemarkCommon}
   *
   * @param measurementTransposedRemark the model object
   * @return the external DTO
   * @see MeasurementTransposedRemarkCommon#of
   */
  @Nonnull
  private MeasurementTransposedRemarkCommon map(@NonNull final MeasurementTransposedRemark measurementTransposedRemark) {

    // Remark text and row index pass through unchanged, with no defaulting in either direction.
    final String remark = measurementTransposedRemark.getRemark();
    final Integer rowIndex = measurementTransposedRemark.getRowIndex();

    return MeasurementTransposedRemarkCommon.of(remark, rowIndex);
  }

  /**
   * Map the external DTO model type {@link MeasurementTransposedRemarkCommon} to our internal model
   * {@link de.minerel.erp.service.model.internal.transposition.MeasurementTransposedRemark}
   *
   * @return the internal model object
   * @see de.minerel.erp.service.model.internal.transposition.MeasurementTransposedRemark#of
   */
  @Nonnull
  private MeasurementTransposedRemark map(@NonNull final MeasurementTransposedRemarkCommon measurementTransposedRemark) {

    // Inbound counterpart of the converter above; its results are deduplicated by the grid
    // converter that uses it.
    final String remark = measurementTransposedRemark.getRemark();
    final Integer rowIndex = measurementTransposedRemark.getRowIndex();

    return MeasurementTransposedRemark.of(remark, rowIndex);
  }

  /**
   * Map the row from the external DTO to our internal type.
   *
   * @param row the dto object
   * @return the model object
   * @see Row#of
   */
  @Nonnull
  private Row map(@NonNull final MeasurementPositionsTransposedCommon.Row row) {

    // A row without cells gets an empty immutable map, so the transform on the next line never
    // wraps null; the annotation only silences an IDE inspection on this fallback.
    @SuppressWarnings("ConstantConditions") final Map<String, MeasurementPositionsTransposedCommon.Cell> cells =
        MoreObjects.firstNonNull(row.getCells(), ImmutableMap.of());

    // Again a lazy view: every read of a cell from the resulting map converts the underlying
    // response cell anew.
    final Map<String, Cell> cellsMap = Maps.transformValues(cells, this::map);

    final String remarks = MoreObjects.firstNonNull(row.getRemarks(), "");

    // A missing sequential number becomes 999. For example, a row with null remarks, null number
    // and null cells maps to Row.of("", 999, empty map).
    final Integer sequentialNumber = MoreObjects.firstNonNull(row.getSequentialNumber(), 999);

    return Row.of(remarks, sequentialNumber, cellsMap);
  }

  /**
   * Convert the model domain object to our external type.
   *
   * @param cell the model object to convert
   * @return the DTO
   * @see MeasurementPositionsTransposedCommon.Cell#of
   */
  @Nonnull
  private MeasurementPositionsTransposedCommon.Cell map(@NonNull final Cell cell) {

    // Copies the cell's column id, amount, both sequence numbers, accounting month and measurement
    // position ids in the order the response factory expects.
    return MeasurementPositionsTransposedCommon.Cell.of(cell.getColumnId(),
                                                        cell.getAmount(),
                                                        cell.getSequenceNumberMeasurementStandard(),
                                                        cell.getSequenceNumberMeasurementTransposed(),
                                                        cell.getAccountingMonth(),
                                                        cell.getMeasurementPositionIds());
  }

  /**
   * Convert the external model into our internal one.
   *
   * @param cell the dto object
   * @return the model object
   * @see Cell#of
   */
  @Nonnull
  private Cell map(@NonNull final MeasurementPositionsTransposedCommon.Cell cell) {

    // Mirrors the converter above argument for argument, so a cell keeps all six values across a
    // round trip.
    return Cell.of(cell.getColumnId(),
                   cell.getAmount(),
                   cell.getSequenceNumberMeasurementStandard(),
                   cell.getSequenceNumberMeasurementTransposed(),
                   cell.getAccountingMonth(),
                   cell.getMeasurementPositionIds());
  }

  /**
   * Unlike the other public converters, this fills a mutable bean through setters, and each call
   * creates a new instance. No value is defaulted, so nulls in the source stay null.
   */
  @Nonnull
  public MeasurementPositionsUntransposedCommon map(@NonNull final MeasurementPositionTransposedToStandard measurementPositionTransposedToStandard) {

    final MeasurementPositionsUntransposedCommon common = new MeasurementPositionsUntransposedCommon();

    common.setMeasurementPositionId(measurementPositionTransposedToStandard.getMeasurementPositionId());
    // The source's position id is stored as the quotation position id; the names differ between
    // the two types.
    common.setQuotationPositionId(measurementPositionTransposedToStandard.getPositionId());

    common.setSurrogatePositionNumber(measurementPositionTransposedToStandard.surrogatePositionNumber());

    common.setAmount(measurementPositionTransposedToStandard.getAmount());
    common.setFactor1(measurementPositionTransposedToStandard.getFactor1());
    common.setFactor2(measurementPositionTransposedToStandard.getFactor2());
    common.setFactor3(measurementPositionTransposedToStandard.getFactor3());
    common.setRemarks(measurementPositionTransposedToStandard.getRemarks());
    common.setAccountingMonth(measurementPositionTransposedToStandard.getAccountingMonth());

    // getSequenceNumberStandard and getSequenceNumberTransposed feed the longer-named measurement
    // sequence number setters.
    common.setSequenceNumberMeasurementStandard(measurementPositionTransposedToStandard.getSequenceNumberStandard());
    common.setSequenceNumberMeasurementTransposed(measurementPositionTransposedToStandard.getSequenceNumberTransposed());

    common.setTransposedSortIndex(measurementPositionTransposedToStandard.getTransposedSortIndex());
    return common;
  }

}
