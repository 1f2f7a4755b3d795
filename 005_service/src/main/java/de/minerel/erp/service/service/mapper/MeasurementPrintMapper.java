/*
 * Builds the print models for measurements: a list grouped by remark, a transposed grid of remark
 * against surrogate position number, a standard position list, and a preliminary summary that adds
 * up positions from several measurements and applies per-addendum discounts. Every
 * single-measurement model is created through create, which sets the currency, and is then filled
 * with header data by fromMeasurement before its positions are mapped. Positions become
 * TransposedItem or MeasurementPositionPrintStandard rows. For jumbo type A or B positions, the
 * jumbo numbers, texts and prices are used only when the matching print option is given and the
 * current user holds the jumbo print privilege. The class keeps no state of its own besides the
 * injected services.
 */
package de.minerel.erp.service.service.mapper;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Ordering;
import com.google.common.collect.Range;

import de.lanneria.common.helper.IterableHelper;
import de.minerel.erp.service.helper.IMeasurementComparators;
import de.minerel.erp.service.helper.MeasurementHelper;
import de.minerel.erp.service.model.internal.pdfbox.EBooleanPrintOption;
import de.minerel.erp.service.model.internal.print.AddendumGroupPrice;
import de.minerel.erp.service.model.internal.print.measurement.MeasurementPositionPrintPreliminaryStandard;
import de.minerel.erp.service.model.internal.print.measurement.MeasurementPositionPrintStandard;
import de.minerel.erp.service.model.internal.print.measurement.MeasurementPositionTransposedPrintGroup;
import de.minerel.erp.service.model.internal.print.measurement.MeasurementPrintBucket;
import de.minerel.erp.service.model.internal.print.measurement.MeasurementPrintGrouped;
import de.minerel.erp.service.model.internal.print.measurement.MeasurementPrintInfo;
import de.minerel.erp.service.model.internal.print.measurement.MeasurementPrintPreliminaryStandard;
import de.minerel.erp.service.model.internal.print.measurement.MeasurementPrintStandard;
import de.minerel.erp.service.model.internal.print.measurement.MeasurementPrintTransposed;
import de.minerel.erp.service.model.internal.print.measurement.TransposedItem;
import de.minerel.erp.service.model.internal.transposition.MeasurementTransposedRemark;
import de.minerel.erp.service.model.jpa.measurement.Measurement;
import de.minerel.erp.service.model.jpa.measurement.MeasurementPosition;
import de.minerel.erp.service.model.jpa.measurement.ReleaseOrder;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.shared.EPositionType;
import de.minerel.erp.service.model.jpa.user.EPrivilege;
import de.minerel.erp.service.service.security.UserService;
import de.minerel.erp.service.service.service.DateTimeHelperService;
import de.minerel.erp.service.service.service.MessageService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.Comparator;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.val;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Spring bean with a Lombok constructor that takes the three instance fields in declaration order;
 * the static constants are not constructor parameters.
 */
@Service
@AllArgsConstructor
public class MeasurementPrintMapper {

    /**
     * Read only by printJumboAEnabled and printJumboBEnabled to check the jumbo print privilege of
     * the current user; it is still a constructor argument even though it is not final.
     */
    private UserService userService;

    /**
     * Formats dates as two-digit day, two-digit month and four-digit year separated by dots;
     * formatDate is its only user.
     */
    private final static DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    /**
     * Orders positions for the column headers of the transposed print: first by their transposed
     * column index, then by their full surrogate position number.
     */
    private static final Comparator<? super MeasurementPosition> TRANSPOSED_MEASUREMENT_POSITION_COMPARATOR =
            (left, right) -> {
                int compare1st = Integer.compare(left.getColumnIndexTransposed(), right.getColumnIndexTransposed());
                // Only a tie on the column index falls through to the text comparison.
                if (0 != compare1st) {
                    return compare1st;
                }
                else  {
                    // The comparison is lexical, so "10" sorts before "9" within one column;
                    // because nullIsLess is false, a null surrogate number sorts after every
                    // non-null one.
                    return StringUtils.compare(left.getSurrogatePositionNumber(), right.getSurrogatePositionNumber(), false);
                }
            };

    /**
     * Used only by mapRotated to supply the ordered list of remarks for the transposed print.
     */
    private final MeasurementMapper measurementMapper;

    /**
     * Used only by fromMeasurement to translate the measurement type into printable text.
     */
    private final MessageService    messageService;

    //
    // convenience
    //

    @Nonnull
    private <T extends MeasurementPrintInfo> T create(@NonNull final Supplier<T> supplier) {

        // Each public single-measurement mapping starts here, so every such model gets the same
        // currency before fromMeasurement fills the rest.
        final T item = supplier.get();
        // The currency of the German locale is the euro; it is fixed here and does not depend on
        // the measurement or quotation.
        item.setCurrency(Currency.getInstance(Locale.GERMANY));
        return item;
    }

    //
    // mapping
    //

    @Nonnull
    public MeasurementPrintGrouped mapGrouped(@NonNull final MeasurementPrintBucket measurementPrintBucket,
                                              @NonNull final Iterable<EBooleanPrintOption> booleanPrintOptions) {

        // Header fields come from the bucket first; only the position groups are added below.
        val measurementPrintGrouped = fromMeasurement(measurementPrintBucket, this.create(MeasurementPrintGrouped::new));

        final Measurement measurement = measurementPrintBucket.getMeasurement();

        // A measurement whose positions are null is treated like one with no positions, which
        // yields an empty group list.
        final List<MeasurementPosition> measurementPositions = MoreObjects.firstNonNull(measurement.getMeasurementPositions(), ImmutableList.of());

        // during the mapping step we need an ordered list with all distinct remarks,
        // this is needed in order to allow the later code to put the groups in the
        // same order that the user defined while creating the measurement
        // == remember: the ordering defined via MeasurementPosition::sequenceNumberMeasurementStandard
        final Set<String> remarksSorted = ImmutableSet.copyOf(
                measurementPositions.stream()
                        .sorted((l, r) -> Ordering.natural()
                                                  .nullsLast()
                                                  .compare(l.getSequenceNumberMeasurementStandard(), r.getSequenceNumberMeasurementStandard()))
                        .map(item -> StringUtils.trimToEmpty(item.getRemarks()))
                        .iterator());

        // create a multi map grouped by the remark. it is perfectly okay to have more
        // than one MeasurementPosition for the same remark.
        final Multimap<String, MeasurementPosition> groupedByRemarkMMap =
                Multimaps.index(measurementPositions, item -> StringUtils.trimToEmpty(item.getRemarks()));
        // Keys are the trimmed remarks, so remarks that differ only by surrounding blanks, or null
        // and blank remarks, end up in the same group.
        final Map<String, Collection<MeasurementPosition>> groupedByRemarkMap = groupedByRemarkMMap.asMap();

        // create a group (by remark) of TransposedItems from the list of MeasurementPosition objects
        final ImmutableMap.Builder<String, MeasurementPositionTransposedPrintGroup> transposedPrintGroupsBuilder = ImmutableMap.builder();
        // The multimap keys are distinct, so the ImmutableMap builder never sees a duplicate key
        // and does not throw on build.
        groupedByRemarkMap.forEach((remark, measurementPosition) -> {

            // Each group is converted separately, so the jumbo options and the user privilege are
            // evaluated again for every remark group.
            final Iterable<TransposedItem> transposedItems = transposedItems(measurementPosition, booleanPrintOptions);

            transposedPrintGroupsBuilder.put(StringUtils.trimToEmpty(remark),
                                             MeasurementPositionTransposedPrintGroup.of(remark, transposedItems));
        });

        // The map order does not matter here; the final order comes from remarksSorted below.
        final Map<String, MeasurementPositionTransposedPrintGroup> transposedPrintGroups = transposedPrintGroupsBuilder.build();

        // create a list of MeasurementPositionTransposedPrintGroup objects ordered by the information given by remarksSorted
        // convert the map into a list
        val sortedPrintGroupsBuilder = ImmutableList.<MeasurementPositionTransposedPrintGroup>builder();
        // remarksSorted keeps each remark at the place of its first position in sequence order, so
        // a group's place follows its lowest sequence number. For example, positions (3,"B"),
        // (1,"A"), (2,"B") sort to A, B, B and give the group order A then B.
        remarksSorted.forEach((remark -> {

            val transposedPrintGroup = transposedPrintGroups.get(remark);
            // Both remarksSorted and the groups are built from the same positions with the same
            // trimming, so this lookup only skips a remark that has no group.
            if (null != transposedPrintGroup) {
                sortedPrintGroupsBuilder.add(transposedPrintGroup);
            }
        }));

        // Immutable list, so the print model cannot change the group order afterwards.
        final List<MeasurementPositionTransposedPrintGroup> sortedPrintGroups = sortedPrintGroupsBuilder.build();

        measurementPrintGrouped.setMeasurementPositions(sortedPrintGroups);

        return measurementPrintGrouped;
    }

    /**
     * Builds a grid in which rows are remarks and columns are surrogate position numbers (full or
     * reduced, depending on the print option), with positions that share a cell merged into one
     * item.
     */
    @Nonnull
    public MeasurementPrintTransposed mapRotated(@NonNull final MeasurementPrintBucket measurementPrintBucket,
                                                 @NonNull final Iterable<EBooleanPrintOption> booleanPrintOptions) {

        // Header fields are filled first, as in the other single-measurement mappings.
        val measurementPrintTransposed = fromMeasurement(measurementPrintBucket, this.create(MeasurementPrintTransposed::new));

        final Measurement           measurement          = measurementPrintBucket.getMeasurement();
        // Null positions count as empty, so the grid, the headers and both lookup maps come out
        // empty.
        final Iterable<MeasurementPosition> measurementPositions = MoreObjects.firstNonNull(measurement.getMeasurementPositions(), ImmutableList.of());

        // The remark row order comes from the measurement mapper rather than from the positions,
        // and the list below keeps that order unchanged.
        final Iterable<MeasurementTransposedRemark> measurementTransposedRemarks = this.measurementMapper.mapToInternal(measurement);

        // we use a list so the ordering will be kept as found.
        final List<String> remarksSortingKept =
                IterableHelper.stream(measurementTransposedRemarks)
                              .map(MeasurementTransposedRemark::getRemark)
                              .map(StringUtils::trimToEmpty)
                              .collect(ImmutableList.toImmutableList());

        // should we be using the reduced surrogate position number
        final boolean printReducedSurrogatePositionNumber =
                Iterables.contains(booleanPrintOptions, EBooleanPrintOption.PRINT_REDUCED_SURROGATE_POSITION_NUMBER);

        // create a (sorted) set of all surrogatePositionNumbers available
        final Set<String> surrogatePositionNumbersSorted =
                IterableHelper.stream(measurementPositions)
                              .sorted(TRANSPOSED_MEASUREMENT_POSITION_COMPARATOR)
                              .map(item -> printReducedSurrogatePositionNumber ? item.getSurrogatePositionNumberReduced() : item.getSurrogatePositionNumber())
                              .map(StringUtils::trimToEmpty)
                              .collect(ImmutableSet.toImmutableSet());

        // convert all MeasurementPositions into TransposedItems
        final Iterable<TransposedItem> transposedItems = transposedItems(measurementPositions, booleanPrintOptions);

        // create a nested map of maps, indexed by REMARK first, and SURROGATE_POSITION_NUMBER second.
        final Map<String, Map<String, TransposedItem>> globalMapByRemark = Maps.newLinkedHashMap();

        // we may have to combine (via 'merge') multiple TransposedItem objects with the same
        // remark and surrogate position number into a single one
        for (final TransposedItem nextTransposedItem : transposedItems) {
            // Uses the same full or reduced choice as the column header set built above, so grid
            // keys and column headers use the same kind of number.
            final String surrogatePositionNumber = printReducedSurrogatePositionNumber ? nextTransposedItem.getSurrogatePositionNumberReduced() : nextTransposedItem.getSurrogatePositionNumber();
            final String remark                  = nextTransposedItem.getRemark();

            // A remark not seen before gets a fresh insertion-ordered map; it only enters
            // globalMapByRemark through the put at the end of the loop body.
            final Map<String, TransposedItem> mapBySurrogatePositionNumber = globalMapByRemark.getOrDefault(remark, Maps.newLinkedHashMap());
            if (mapBySurrogatePositionNumber.containsKey(surrogatePositionNumber)) {

                // duplicate key - merge 'new' TransposedItem object into existing ones -- be careful, do not change nextTransposedItem
                final TransposedItem existingTransposedItem = mapBySurrogatePositionNumber.get(surrogatePositionNumber);
                // merge builds the combined cell from the existing and the new item. For example,
                // two positions with remark "A" and number "1.1" end up as one cell under "A" /
                // "1.1".
                final TransposedItem mergedTransposedItem = existingTransposedItem.merge(nextTransposedItem);
                // The merged item replaces the old one, so each remark and number pair holds
                // exactly one item after the loop.
                mapBySurrogatePositionNumber.put(surrogatePositionNumber, mergedTransposedItem);
            }
            else {

                // new entry in the mapByRemark ==> add it
                mapBySurrogatePositionNumber.put(surrogatePositionNumber, nextTransposedItem);
            }
            // ensure that it is part of the global map
            globalMapByRemark.put(remark, mapBySurrogatePositionNumber);
        }

        // The printed remark order is the mapper's order; globalMapByRemark is ordered by first
        // appearance in the positions and is used only for lookups.
        measurementPrintTransposed.setAllRemarks(ImmutableList.copyOf(remarksSortingKept));
        // The sorted set drops repeated numbers and keeps the first one in comparator order, which
        // gives each column header exactly once.
        measurementPrintTransposed.setAllStagePositionNumbers(ImmutableList.copyOf(surrogatePositionNumbersSorted));
        // The nested map is a mutable LinkedHashMap, so both levels keep first-insertion order.
        measurementPrintTransposed.setTransposedItemsByRemark(globalMapByRemark);

        // helper maps to ease printing
        final Function<TransposedItem, String> surrogatePositionNumberFN =
                printReducedSurrogatePositionNumber ? TransposedItem::getSurrogatePositionNumberReduced :
                TransposedItem::getSurrogatePositionNumber;
        // Both lookup maps are keyed with the same number function as the grid, so a column header
        // can find its name and unit.
        final Map<String, String> nameByPositionNumber = prepareMap(transposedItems, surrogatePositionNumberFN, TransposedItem::getShortText);
        final Map<String, String> unitByPositionNumber = prepareMap(transposedItems, surrogatePositionNumberFN, TransposedItem::getUnit);

        measurementPrintTransposed.setNameByPositionNumber(nameByPositionNumber);
        measurementPrintTransposed.setUnitByPositionNumber(unitByPositionNumber);

        return measurementPrintTransposed;
    }

    /**
     * Builds a lookup keyed by keyFn in which the first item seen for a key wins; later items with
     * the same key are ignored. The result is an ImmutableMap, which rejects null keys and values,
     * so keyFn and valueFn must not return null.
     */
    @Nonnull
    private static Map<String, String> prepareMap(@NonNull final Iterable<TransposedItem> transposedItems,
                                                  @NonNull final Function<TransposedItem, String> keyFn,
                                                  @NonNull final Function<TransposedItem, String> valueFn) {
        final Map<String, String> map = Maps.newHashMap();

        for (final TransposedItem transposedItem : transposedItems) {
            final String key   = keyFn.apply(transposedItem);
            final String value = valueFn.apply(transposedItem);

            // The check keeps the first value per key; a plain put would keep the last one
            // instead.
            if (!map.containsKey(key)) {
                map.put(key, value);
            }
        }
        // Copies the map into an immutable map so the print model cannot change it.
        return ImmutableMap.copyOf(map);
    }


    /**
     * Maps a measurement to the standard print, with one row per position in comparator order and
     * the quotation's four group headlines.
     */
    @Nonnull
    public MeasurementPrintStandard mapStandard(@NonNull final MeasurementPrintBucket measurementPrintBucket,
                                                @NonNull final Iterable<EBooleanPrintOption> booleanPrintOptions) {

        final Measurement measurement = measurementPrintBucket.getMeasurement();
        // The quotation supplies the headlines, while the measurement supplies the positions.
        final Quotation   quotation   = measurementPrintBucket.getQuotation();

        // Headlines are trimmed, and a null headline is printed as an empty string.
        val measurementPrintStandard = fromMeasurement(measurementPrintBucket, this.create(MeasurementPrintStandard::new));
        measurementPrintStandard.setHeadlineG1(StringUtils.trimToEmpty(quotation.getHeadlineG1()));
        measurementPrintStandard.setHeadlineG2(StringUtils.trimToEmpty(quotation.getHeadlineG2()));
        measurementPrintStandard.setHeadlineG3(StringUtils.trimToEmpty(quotation.getHeadlineG3()));
        measurementPrintStandard.setHeadlineG4(StringUtils.trimToEmpty(quotation.getHeadlineG4()));

        // The jumbo flags are worked out once here, so the privilege is checked at most twice for
        // the whole print and not once per position.
        final boolean printJumboA = printJumboAEnabled(booleanPrintOptions);
        final boolean printJumboB = printJumboBEnabled(booleanPrintOptions);

        // Null positions map to an empty row list.
        final List<MeasurementPosition> measurementPositions =
                MoreObjects.firstNonNull(measurement.getMeasurementPositions(), ImmutableList.of());

        // The row order comes only from MEASUREMENT_POSITION_COMPARATOR; no grouping or merging
        // happens here, so each position gives exactly one row.
        final List<MeasurementPositionPrintStandard> measurementPositionPrintStandards =
                measurementPositions.stream()
                                    .sorted(IMeasurementComparators.MEASUREMENT_POSITION_COMPARATOR)
                                    .map(item -> mapStandard(item, printJumboA, printJumboB))
                                    .collect(ImmutableList.toImmutableList());

        measurementPrintStandard.setMeasurementPositions(measurementPositionPrintStandards);

        return measurementPrintStandard;
    }

    /**
     * Converts positions into TransposedItems in their given order, using the jumbo flags worked
     * out once for the whole call.
     */
    @Nonnull
    private Iterable<TransposedItem> transposedItems(@NonNull final Iterable<MeasurementPosition> measurementPositions,
                                                     @NonNull final Iterable<EBooleanPrintOption> booleanPrintOptions) {

        final boolean printJumboA = printJumboAEnabled(booleanPrintOptions);
        final boolean printJumboB = printJumboBEnabled(booleanPrintOptions);

        // The items are copied into a list so callers can iterate the result several times;
        // mapRotated walks it three times, once for the grid and once for each lookup map.
        return ImmutableList.copyOf(
                IterableHelper.stream(measurementPositions)
                              .map(item -> transposedItem(item, printJumboA, printJumboB))
                              .iterator());
    }

    /**
     * Maps one position to a TransposedItem. Which number, unit, text and price fields are used
     * depends on the position type and on whether the matching jumbo flag is on.
     */
    @Nonnull
    private TransposedItem transposedItem(@NonNull final MeasurementPosition measurementPosition,
                                          final boolean printJumboA,
                                          final boolean printJumboB) {

        // The position type is stored whatever branch is taken below, so a jumbo-typed position
        // keeps its type even when the jumbo fields are not used.
        final TransposedItem transposedItem = new TransposedItem();

        transposedItem.setPositionType(measurementPosition.getPositionType());

        final EPositionType positionType = measurementPosition.getPositionType();

        // Type A prints as a single priced lump: amount and product are both the aggregated price,
        // while number, unit and text come from the jumbo fields.
        if (printJumboA && (EPositionType.JUMBO_INTERNAL_TYPE_A == positionType)) {

            // jumbo sub position type A requested and position type matches, too
            final BigDecimal priceAggregated = measurementPosition.getPriceAggregated();

            transposedItem.setAmount(priceAggregated);
            transposedItem.setProduct(priceAggregated);
            transposedItem.setSurrogatePositionNumber(measurementPosition.getJumboPositionSurrogatePositionNumber());
            transposedItem.setSurrogatePositionNumberReduced(measurementPosition.getJumboPositionSurrogatePositionNumberReduced());
            transposedItem.setUnit(measurementPosition.getJumboPositionUnit());
            transposedItem.setShortText(StringUtils.trimToEmpty(measurementPosition.getJumboPositionShortText()));

        } else if (printJumboB && (EPositionType.JUMBO_INTERNAL_TYPE_B == positionType)) {

            // jumbo sub position type B requested and position type matches, too
            transposedItem.setSurrogatePositionNumber(measurementPosition.getJumboPositionSurrogatePositionNumber());
            // Both the full and the reduced jumbo number are set, so mapRotated can key on either
            // one.
            transposedItem.setSurrogatePositionNumberReduced(measurementPosition.getJumboPositionSurrogatePositionNumberReduced());
            transposedItem.setAmount(measurementPosition.getAmount());
            transposedItem.setProduct(measurementPosition.getProduct());
            transposedItem.setUnit(measurementPosition.getUnit());
            transposedItem.setShortText(StringUtils.trimToEmpty(measurementPosition.getJumboPositionShortText()));

        } else {

            // whenever the global option to print jumbo types is off
            // or whenever no jumbo sub position is active for the current position
            transposedItem.setAmount(measurementPosition.getAmount());
            transposedItem.setProduct(measurementPosition.getProduct());
            transposedItem.setSurrogatePositionNumber(measurementPosition.getSurrogatePositionNumber());
            transposedItem.setSurrogatePositionNumberReduced(measurementPosition.getSurrogatePositionNumberReduced());
            transposedItem.setUnit(measurementPosition.getUnit());
            transposedItem.setShortText(StringUtils.trimToEmpty(measurementPosition.getShortText()));
        }

        // Quotation position numbers and the texts below are taken the same way in every branch.
        transposedItem.setPositionNumber(measurementPosition.getQuotationPositionNumber());
        transposedItem.setSubPositionNumber(measurementPosition.getQuotationSubPositionNumber());

        transposedItem.setLongText(measurementPosition.getLongText());
        transposedItem.setInternalSquadWagePerUnit(measurementPosition.getInternalSquadWagePerUnit());
        transposedItem.setInternalSquadWageAggregated(measurementPosition.getInternalSquadWageAggregated());

        // The remark is trimmed and never null, which matches the trimmed keys used when grouping
        // and in the transposed grid.
        final String safeRemark = StringUtils.trimToEmpty(measurementPosition.getRemarks());
        transposedItem.setRemark(safeRemark);

        return transposedItem;
    }

    /**
     * Fills the header fields shared by all single-measurement print models and returns the same
     * object it was given, so create and this method can be chained.
     */
    @Nonnull
    private <T extends MeasurementPrintInfo> T fromMeasurement(@NonNull final MeasurementPrintBucket measurementPrintBucket,
                                                               @NonNull final T meta) {

        val measurement       = measurementPrintBucket.getMeasurement();
        val quotation         = measurementPrintBucket.getQuotation();
        // The order description and the default order number come from the root quotation, while
        // the quotation id and number come from the bucket's own quotation.
        val firstQuotation    = measurementPrintBucket.getRootQuotation();

        // Entity bookkeeping fields are copied without changes.
        meta.setId(measurement.getId());
        meta.setCreatedOn(measurement.getCreatedOn());
        meta.setUpdatedOn(measurement.getUpdatedOn());
        meta.setDeletedOn(measurement.getDeletedOn());
        meta.setCreatedBy(measurement.getCreatedBy());
        meta.setUpdatedBy(measurement.getUpdatedBy());
        meta.setDeletedBy(measurement.getDeletedBy());
        meta.setEntityState(measurement.getEntityState());
        meta.setRowVersion(measurement.getRowVersion());

        meta.setMeasurementNumber(measurement.getMeasurementNumber());
        meta.setRemarks(measurement.getRemarks());
        meta.setQuotationId(quotation.getId());
        meta.setQuotationNumber(StringUtils.trimToEmpty(quotation.getQuotationNumber()));
        meta.setOrderDescriptionCustomer(StringUtils.trimToEmpty(firstQuotation.getOrderDescriptionCustomer()));
        meta.setOrderNumber(StringUtils.trimToEmpty(firstQuotation.getPrimaryOrderNumber()));

        // These defaults keep both fields non-null when the measurement has no release order or no
        // PSS release order.
        meta.setReleaseOrderName("");
        meta.setPssReleaseOrderState("");

        val releaseOrder = measurement.getReleaseOrder();
        if (null != releaseOrder) {
            meta.setReleaseOrderName(StringUtils.trimToEmpty(releaseOrder.getName()));
            // A non-blank release order number replaces the root quotation's primary order number;
            // unlike that one, it is not trimmed.
            if (StringUtils.isNotBlank(releaseOrder.getPsxReleaseOrderOrderNumber())) {
                meta.setOrderNumber(releaseOrder.getPsxReleaseOrderOrderNumber());
            }

            // The PSS id is set only when a PSS release order exists; otherwise it keeps whatever
            // value the new model started with.
            val pssReleaseOrder = releaseOrder.getPssReleaseOrder();
            if (null != pssReleaseOrder) {
                meta.setPssReleaseOrderId(pssReleaseOrder.getPssId());
                meta.setPssReleaseOrderState(pssReleaseOrder.getPssState());
            }
        }

        meta.setConstructionSite(measurement.getConstructionSite());

        // Without an assigned user the name fields are set to empty strings, while the user id and
        // personal number are not set.
        val user = measurement.getAssignedUser();
        if (null != user) {
            meta.setAssignedUserId(user.getId());
            meta.setAssignedUserName(StringUtils.trimToEmpty(user.getFullName()));
            meta.setAssignedSquadName(StringUtils.trimToEmpty(user.getSquadName()));
            meta.setAssignedSquadPersonalNumber(user.getPersonalNumber());
        } else {
            meta.setAssignedUserName("");
            meta.setAssignedSquadName("");
        }

        // Missing dates become empty strings through formatDate.
        meta.setProjectExecutionStartDate(formatDate(measurement.getProjectExecutionStartDate()));
        meta.setProjectExecutionEndDate(formatDate(measurement.getProjectExecutionEndDate()));
        meta.setPersonResponsibleAtCustomer(StringUtils.trimToEmpty(measurement.getPersonResponsibleAtCustomer()));
        meta.setCustomerArea(StringUtils.trimToEmpty(measurement.getCustomerArea()));

        meta.setWageOverall(measurement.getWageOverall());
        meta.setSquadWageOverall(measurement.getSquadWageOverall());
        meta.setValueOverall(measurement.getValueOverall());

        // convert the measurement type into a human-readable translation
        final String measurementTypeTranslated = messageService.get(measurement.getMeasurementType());
        meta.setMeasurementTypeTranslated(measurementTypeTranslated);

        return meta;
    }

    /**
     * Maps one position to a standard print row with the same jumbo rules as transposedItem, plus
     * the factor, grouping and sequence fields.
     */
    @Nonnull
    private MeasurementPositionPrintStandard mapStandard(@NonNull final MeasurementPosition measurementPosition,
                                                         final boolean printJumboA,
                                                         final boolean printJumboB) {

        // Entity bookkeeping fields are copied first, the same way as in fromMeasurement.
        val printStandard = new MeasurementPositionPrintStandard();

        printStandard.setId(measurementPosition.getId());
        printStandard.setCreatedOn(measurementPosition.getCreatedOn());
        printStandard.setUpdatedOn(measurementPosition.getUpdatedOn());
        printStandard.setDeletedOn(measurementPosition.getDeletedOn());
        printStandard.setCreatedBy(measurementPosition.getCreatedBy());
        printStandard.setUpdatedBy(measurementPosition.getUpdatedBy());
        printStandard.setDeletedBy(measurementPosition.getDeletedBy());
        printStandard.setEntityState(measurementPosition.getEntityState());
        printStandard.setRowVersion(measurementPosition.getRowVersion());

        // The remark is trimmed to empty, the same as in the grouped and transposed prints.
        printStandard.setRemarks(StringUtils.trimToEmpty(measurementPosition.getRemarks()));

        final EPositionType positionType = measurementPosition.getPositionType();

        // For type A the factors are cleared because amount and product both hold the aggregated
        // price, so there is no per-factor breakdown to print.
        if ((EPositionType.JUMBO_INTERNAL_TYPE_A == positionType) && printJumboA) {

            final BigDecimal priceAggregated = measurementPosition.getPriceAggregated();

            printStandard.setAmount(priceAggregated);
            printStandard.setProduct(priceAggregated);
            printStandard.setFactor1(null);
            printStandard.setFactor2(null);
            printStandard.setFactor3(null);

            printStandard.setSurrogatePositionNumber(measurementPosition.getJumboPositionSurrogatePositionNumber());
            printStandard.setSurrogatePositionNumberReduced(measurementPosition.getJumboPositionSurrogatePositionNumberReduced());
            printStandard.setUnit(measurementPosition.getJumboPositionUnit());
            printStandard.setShortText(StringUtils.trimToEmpty(measurementPosition.getJumboPositionShortText()));

        } else if ((EPositionType.JUMBO_INTERNAL_TYPE_B == positionType) && printJumboB) {

            printStandard.setSurrogatePositionNumber(measurementPosition.getJumboPositionSurrogatePositionNumber());
            printStandard.setSurrogatePositionNumberReduced(measurementPosition.getJumboPositionSurrogatePositionNumberReduced());
            printStandard.setAmount(measurementPosition.getAmount());
            printStandard.setFactor1(measurementPosition.getFactor1());
            printStandard.setFactor2(measurementPosition.getFactor2());
            printStandard.setFactor3(measurementPosition.getFactor3());
            printStandard.setProduct(measurementPosition.getProduct());
            printStandard.setUnit(StringUtils.trimToEmpty(measurementPosition.getUnit()));
            printStandard.setShortText(StringUtils.trimToEmpty(measurementPosition.getJumboPositionShortText()));
        } else {

            printStandard.setSurrogatePositionNumber(measurementPosition.getSurrogatePositionNumber());
            printStandard.setSurrogatePositionNumberReduced(measurementPosition.getSurrogatePositionNumberReduced());
            printStandard.setAmount(measurementPosition.getAmount());
            printStandard.setFactor1(measurementPosition.getFactor1());
            printStandard.setFactor2(measurementPosition.getFactor2());
            printStandard.setFactor3(measurementPosition.getFactor3());
            printStandard.setProduct(measurementPosition.getProduct());
            printStandard.setUnit(StringUtils.trimToEmpty(measurementPosition.getUnit()));
            printStandard.setShortText(StringUtils.trimToEmpty(measurementPosition.getShortText()));
        }

        // The position type, grouping levels, numbers, texts, wages and sequence numbers are
        // copied for every row, whatever branch was taken.
        printStandard.setPositionType(positionType);
        printStandard.setGroupingElementLevel1(measurementPosition.getGroupingElementLevel1());
        printStandard.setGroupingElementLevel2(measurementPosition.getGroupingElementLevel2());
        printStandard.setGroupingElementLevel3(measurementPosition.getGroupingElementLevel3());
        printStandard.setGroupingElementLevel4(measurementPosition.getGroupingElementLevel4());

        printStandard.setPositionNumber(measurementPosition.getQuotationPositionNumber());
        printStandard.setSubPositionNumber(measurementPosition.getQuotationSubPositionNumber());
        printStandard.setLongText(StringUtils.trimToEmpty(measurementPosition.getLongText()));
        printStandard.setInternalSquadWagePerUnit(measurementPosition.getInternalSquadWagePerUnit());
        printStandard.setInternalSquadWageAggregated(measurementPosition.getInternalSquadWageAggregated());

        // All three sequence numbers are carried over, so the print side can order rows by
        // whichever layout it needs.
        printStandard.setSequenceNumberInvoice(measurementPosition.getSequenceNumberInvoice());
        printStandard.setSequenceNumberMeasurementStandard(measurementPosition.getSequenceNumberMeasurementStandard());
        printStandard.setSequenceNumberMeasurementTransposed(measurementPosition.getSequenceNumberMeasurementTransposed());

        return printStandard;
    }

    /**
     * Returns the dotted day.month.year form, or an empty string for null, so header date fields
     * are never null.
     */
    @Nonnull
    private static String formatDate(@Nullable final LocalDate localDate) {

        if (null != localDate) {
            return DATE_FORMATTER.format(localDate);
        }
        return "";
    }

    /**
     * Combines the positions of several measurements of one quotation into a single summary. It
     * adds up products and aggregated prices per surrogate position number, totals prices per
     * addendum number, subtracts each addendum's discount percentage, and sorts the rows by
     * surrogate number.
     */
    @Nonnull
    public MeasurementPrintPreliminaryStandard mapPreliminaryStandard(@NonNull final Iterable<Measurement> measurements,
                                                                      @NonNull final Quotation quotation,
                                                                      @NonNull final Map<Long, BigDecimal> addendumDiscounts) {

        // collect the positions of all measurements; the jumbo print options are not
        // considered for the 'vorabzug' printout
        final ImmutableList<MeasurementPosition> allPositions = IterableHelper.stream(measurements)
                                                                              .map(Measurement::getMeasurementPositions)
                                                                              .filter(Objects::nonNull)
                                                                              .flatMap(List::stream)
                                                                              .collect(ImmutableList.toImmutableList());

        // values that we need in order to print the 'vorabzug'

        // 1) all measurementNumbers
        final Iterable<String> allMeasurementNumbers =
                IterableHelper.stream(measurements)
                              .map(Measurement::getMeasurementNumber)
                              .map(StringUtils::trimToEmpty)
                              .sorted(StringUtils::compareIgnoreCase)
                              .collect(ImmutableList.toImmutableList());

        // 2) order numbers
        final Iterable<String> allOrderNumbers =
                IterableHelper.stream(measurements)
                              .map(Measurement::getReleaseOrder)
                              .filter(Objects::nonNull)
                              .map(ReleaseOrder::getPsxReleaseOrderOrderNumber)
                              .filter(StringUtils::isNotBlank)
                              .sorted(StringUtils::compareIgnoreCase)
                              .collect(ImmutableList.toImmutableList());

        // 3) start and end date for the given project / job
        final LocalDate minDate = IterableHelper.stream(measurements)
                                                .map(Measurement::getProjectExecutionStartDate)
                                                .filter(Objects::nonNull)
                                                .min(LocalDate::compareTo)
                                                .orElse(LocalDate.MIN);
        // Likewise, if no measurement has an end date, the maximum falls back to LocalDate.MAX, so
        // the range stays closed at both ends.
        final LocalDate maxDate = IterableHelper.stream(measurements)
                                                .map(Measurement::getProjectExecutionEndDate)
                                                .filter(Objects::nonNull)
                                                .max(LocalDate::compareTo)
                                                .orElse(LocalDate.MAX);

        // get values that are not dependent on an accepted order / aka release order.
        final String orderDescription = StringUtils.trimToEmpty(quotation.getOrderDescriptionCustomer());
        // The order number is the alphabetically first release order number, ignoring case; only
        // when there is none does it fall back to the quotation's primary order number.
        final String orderNumber = Iterables.isEmpty(allOrderNumbers) ? quotation.getPrimaryOrderNumber() : allOrderNumbers.iterator().next();
        final String contactPerson = quotation.getContactPersonOld();
        final String quotationNumber = quotation.getQuotationNumber();

        final MeasurementPrintPreliminaryStandard printStandard = new MeasurementPrintPreliminaryStandard();

        // No create or fromMeasurement here: this model is filled field by field, and the currency
        // is set to the same euro value directly.
        printStandard.setCurrency(Currency.getInstance(Locale.GERMANY));
        printStandard.setMeasurementNumbers(allMeasurementNumbers);
        printStandard.setQuotationNumber(quotationNumber);
        printStandard.setOrderDescriptionCustomer(orderDescription);
        // The release order name is filled with the customer order description, not with the name
        // of any release order.
        printStandard.setReleaseOrderName(orderDescription);
        printStandard.setPersonResponsibleAtCustomer(contactPerson);

        // Range.closed throws if minDate is after maxDate, which happens when the earliest start
        // date is later than the latest end date.
        printStandard.setProjectExecutionRange(Range.closed(minDate, maxDate));
        printStandard.setProjectExecutionStartDate(DateTimeHelperService.germanDate(minDate));
        printStandard.setProjectExecutionEndDate(DateTimeHelperService.germanDate(maxDate));

        printStandard.setOrderNumber(orderNumber);

        // These two maps are the accumulators for the loop below: aggregated price totals per
        // addendum number, and one merged row per full surrogate position number.
        final Map<Long, BigDecimal> pricePerAddendumNumberMap = Maps.newHashMap();
        final Map<String, MeasurementPositionPrintPreliminaryStandard> preliminaryStandardRowsBySPN = Maps.newHashMap();

        for (final MeasurementPosition currentPosition : allPositions) {

            final String          surrogatePositionNumber;
            final String          surrogatePositionNumberReduced;
            final String          unit;
            final String          shortText;
            final BigDecimal pricePerUnit;
            final BigDecimal product;

            final EPositionType positionType = currentPosition.getPositionType();

            // Unlike the other mappings, the jumbo branches here depend only on the position type;
            // the print options and the user privilege play no part.
            if (EPositionType.JUMBO_INTERNAL_TYPE_A == positionType) {

                // jumbo sub position type A
                surrogatePositionNumber        = currentPosition.getJumboPositionSurrogatePositionNumber();
                surrogatePositionNumberReduced = currentPosition.getJumboPositionSurrogatePositionNumberReduced();
                unit                           = currentPosition.getJumboPositionUnit();
                shortText                      = currentPosition.getJumboPositionShortText();
                // Missing prices count as zero, so the sums below never meet a null.
                pricePerUnit                   = MoreObjects.firstNonNull(currentPosition.getJumboPositionPricePerUnit(), BigDecimal.ZERO);
                product                        = MoreObjects.firstNonNull(currentPosition.getPriceAggregated(), BigDecimal.ZERO);

            } else if (EPositionType.JUMBO_INTERNAL_TYPE_B == positionType) {

                // jumbo sub position type B
                surrogatePositionNumber        = currentPosition.getJumboPositionSurrogatePositionNumber();
                surrogatePositionNumberReduced = currentPosition.getJumboPositionSurrogatePositionNumberReduced();
                unit                           = currentPosition.getUnit();
                shortText                      = currentPosition.getJumboPositionShortText();
                pricePerUnit                   = MoreObjects.firstNonNull(currentPosition.getPricePerUnit(), BigDecimal.ZERO);
                product                        = MoreObjects.firstNonNull(currentPosition.getProduct(), BigDecimal.ZERO);
            } else {

                // whenever no jumbo sub position is active for the current position
                surrogatePositionNumber        = currentPosition.getSurrogatePositionNumber();
                surrogatePositionNumberReduced = currentPosition.getSurrogatePositionNumberReduced();
                unit                           = currentPosition.getUnit();
                shortText                      = currentPosition.getShortText();
                pricePerUnit                   = MoreObjects.firstNonNull(currentPosition.getPricePerUnit(), BigDecimal.ZERO);
                product                        = MoreObjects.firstNonNull(currentPosition.getProduct(), BigDecimal.ZERO);
            }

            // Rows are keyed by the full surrogate number, even where the reduced one is printed.
            // A new number starts with a fresh row, which the put below then stores.
            final MeasurementPositionPrintPreliminaryStandard preliminaryRow = preliminaryStandardRowsBySPN.getOrDefault(surrogatePositionNumber, new MeasurementPositionPrintPreliminaryStandard());

            final BigDecimal productAggregated = MoreObjects.firstNonNull(preliminaryRow.getProduct(), BigDecimal.ZERO);

            // Unit, text, price per unit and both numbers are overwritten by the last position
            // with this number, while product and aggregated price are summed up.
            preliminaryRow.setSurrogatePositionNumber(surrogatePositionNumber);
            preliminaryRow.setSurrogatePositionNumberReduced(surrogatePositionNumberReduced);
            preliminaryRow.setUnit(unit);
            preliminaryRow.setShortText(shortText);
            preliminaryRow.setPricePerUnit(pricePerUnit);
            // For example, two positions with number "1.1" and products 10 and 5 leave the row
            // with a product of 15.
            preliminaryRow.setProduct(productAggregated.add(product));

            final BigDecimal priceAggregatedExisting = MoreObjects.firstNonNull(preliminaryRow.getPriceAggregated(), BigDecimal.ZERO);
            // as opposed to the product, we also aggregate the priceAggregated field
            final BigDecimal priceAggregated = MoreObjects.firstNonNull(currentPosition.getPriceAggregated(), BigDecimal.ZERO);

            // In the same example, aggregated prices of 20 and 8 give the row an aggregated price
            // of 28.
            preliminaryRow.setPriceAggregated(priceAggregatedExisting.add(priceAggregated));

            // ensure that the Map holds our latest used object
            preliminaryStandardRowsBySPN.put(surrogatePositionNumber, preliminaryRow);

            // aggregation for the addendumNumber
            final Long         addendumNumber = MeasurementHelper.addendumNumber(currentPosition, false);
            final BigDecimal priceAggregatedExistingForAN = pricePerAddendumNumberMap.getOrDefault(addendumNumber, BigDecimal.ZERO);

            final BigDecimal priceAggregatedNewForAN = priceAggregatedExistingForAN.add(priceAggregated);

            pricePerAddendumNumberMap.put(addendumNumber, priceAggregatedNewForAN);
        }

        // The rows come out of a HashMap in no set order, so they are sorted further down before
        // being printed.
        final Iterable<MeasurementPositionPrintPreliminaryStandard> printPreliminaryStandards =
                ImmutableList.copyOf(preliminaryStandardRowsBySPN.values());

        // build a list of all addendum group prices
        final ImmutableList.Builder<AddendumGroupPrice> groupPriceBuilder = ImmutableList.builder();

        // Group prices are added in HashMap iteration order, which is not sorted by addendum
        // number.
        pricePerAddendumNumberMap.forEach((addendumNumber, priceOverall) -> {

            // Discounts are percentages per addendum number; an addendum with no entry gets zero,
            // which leaves its price unchanged.
            final BigDecimal discount = addendumDiscounts.getOrDefault(addendumNumber, BigDecimal.ZERO);

            // Dividing by 100 always gives an exact decimal, so divide needs no rounding mode. The
            // discount is then rounded half-up to cents: 123.45 at 3 percent is 3.7035, which
            // becomes 3.70.
            final BigDecimal discountValue = priceOverall.multiply(discount)
                                                           .divide(BigDecimal.valueOf(100))
                                                           .setScale(2, RoundingMode.HALF_UP);

            // The discounted price is rounded to two places as well, so 123.45 minus 3.70 prints
            // as 121.75.
            final BigDecimal priceOverallWithDiscount = priceOverall.subtract(discountValue)
                                                                        .setScale(2, RoundingMode.HALF_UP);

            groupPriceBuilder.add(AddendumGroupPrice.of(addendumNumber,
                                                       priceOverall,
                                                       discount,
                                                       discountValue,
                                                       priceOverallWithDiscount));
        });
        final ImmutableList<AddendumGroupPrice> addendumGroupPrices = groupPriceBuilder.build();

        // The group prices are set before the totals are worked out from them below.
        printStandard.setGroupPrices(addendumGroupPrices);

        // sum up the total value (without any discounts applied)
        final BigDecimal valueOverallWithoutDiscount =
                IterableHelper.stream(printPreliminaryStandards)
                              .map(MeasurementPositionPrintPreliminaryStandard::getPriceAggregated)
                              .reduce(BigDecimal.ZERO, BigDecimal::add);

        printStandard.setValueOverallWithoutDiscount(valueOverallWithoutDiscount);

        // now sum up the total discounts from all addendum group prices
        final BigDecimal discountValueAggregated =
                addendumGroupPrices.stream()
                                   .map(AddendumGroupPrice::getDiscountValue)
                                   .reduce(BigDecimal.ZERO, BigDecimal::add);

        // The rounded discount values are subtracted, so the grand total matches the sum of the
        // printed per-addendum discount values, not a discount of the overall sum.
        final BigDecimal valueOverallWithDiscount = valueOverallWithoutDiscount.subtract(discountValueAggregated);
        printStandard.setValueOverallWithDiscount(valueOverallWithDiscount);

        // sort the result by surrogatePositionNumber and convert it into an immutable list
        final List<MeasurementPositionPrintPreliminaryStandard> preliminaryPositionsSorted = ImmutableList.copyOf(
                IterableHelper.stream(printPreliminaryStandards)
                              .sorted((l,r) -> StringUtils.compareIgnoreCase(l.getSurrogatePositionNumber(), r.getSurrogatePositionNumber()))
                              .iterator());

        // The rows are stored sorted and immutable, while the group prices keep their unsorted
        // order.
        printStandard.setPositions(preliminaryPositionsSorted);

        return printStandard;
    }

    /**
     * True only when the PRINT_JUMBO_A option is given and the current user holds the jumbo print
     * privilege; the privilege is checked only when the option is present.
     */
    private boolean printJumboAEnabled(@NonNull final Iterable<EBooleanPrintOption> booleanPrintOptions) {

        return Iterables.contains(booleanPrintOptions, EBooleanPrintOption.PRINT_JUMBO_A)
               && this.userService.hasPrivilege(EPrivilege.MEASUREMENT__JUMBO_SUB_POSITION_PRINT);
    }

    /**
     * Same rule for PRINT_JUMBO_B, with the same privilege, so one privilege allows both jumbo
     * types while each still needs its own print option.
     */
    private boolean printJumboBEnabled(@NonNull final Iterable<EBooleanPrintOption> booleanPrintOptions) {
        return Iterables.contains(booleanPrintOptions, EBooleanPrintOption.PRINT_JUMBO_B)
               && this.userService.hasPrivilege(EPrivilege.MEASUREMENT__JUMBO_SUB_POSITION_PRINT);

    }
}
