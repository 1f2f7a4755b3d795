/*
 * Builds a dashboard report showing how much of the ordered amount of each stage position
 * (quotations or commissions) has been reached by measurements, along with wage, price and
 * order-value totals. stageFulfilmentDegree loads stage position rows and measurement rows through
 * the handlers. When asked to, it merges change-in-quantity rows into their standard rows in
 * place, and it groups both sides under a shared string key built by keyById or keyBySPN. It then
 * walks every key, stage positions first in comparator order and measurement-only keys after, and
 * sums measurement values per measurement-state set with addendum discounts applied, adding one
 * position record per key. Finally it totals the per-key values and adds an order value taken from
 * the stages themselves.
 */
package de.minerel.erp.service.service.service;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;
import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;

import de.lanneria.common.helper.IterableHelper;
import de.minerel.erp.common.response.quotation.AbstractStageFulfilmentDegreePositionCommon;
import de.minerel.erp.common.response.quotation.StageFulfilmentDegreePositionCommon;
import de.minerel.erp.common.response.quotation.StageFulfilmentDegreeSimpleCommon;
import de.minerel.erp.service.helper.BigDecimalHelper;
import de.minerel.erp.service.helper.MapsHelper;
import de.minerel.erp.service.helper.StageHelper;
import de.minerel.erp.service.model.annotation.ProofOfConcept;
import de.minerel.erp.service.model.internal.invoice.AddendumDiscount;
import de.minerel.erp.service.model.internal.measurement.MeasurementAmountPriceWage;
import de.minerel.erp.service.model.internal.quotation.StageAmountPriceWage;
import de.minerel.erp.service.model.jpa.measurement.type.EMeasurementState;
import de.minerel.erp.service.model.jpa.quotation.EQStageType;
import de.minerel.erp.service.model.jpa.quotation.EStageOrigin;
import de.minerel.erp.service.model.jpa.quotation.QEntity;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.shared.EAlternativePositionType;
import de.minerel.erp.service.model.jpa.shared.EPositionType;
import de.minerel.erp.service.model.jpa.user.User;
import de.minerel.erp.service.service.handler.MeasurementHandler;
import de.minerel.erp.service.service.handler.StageHandler;
import de.minerel.erp.service.service.handler.UserHandler;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * Spring service whose only state is the three handlers set in the constructor. Every collection
 * used by stageFulfilmentDegree is local to a call, but the merge helpers change the row objects
 * the handlers return.
 */
@Service
public class DataAggregationService {

    private static final Logger log = LogManager.getLogger(DataAggregationService.class);

    /**
     * Source of the measurement rows. Which of its two query methods is used depends on whether
     * any stage has the QUANTE_V1 origin.
     */
    private final MeasurementHandler measurementHandler;
    /**
     * Resolves the user ids filter into User objects that are passed on to the measurement query.
     */
    private final UserHandler userHandler;
    /**
     * Source of the stage position rows and of the addendum discounts.
     */
    private final StageHandler stageHandler;

    /**
     * Stage fulfilment degree
     *
     * @param stages                   quotations or commissions
     * @param stagePositionIdsFilter   option to filter the base set for quotation (allows to get data from a particular position)
     * @param userIdsFilter            users filter
     * @param projectExecutionDateRange project execution date range of the measurements
     * @param costCenters              cost-centers filter
     * @param optionMergePositions     merge standard and alternative positions
     * @param optionMergeChangeInQuantity whether to merge standard positions and corresponding change in quantity positions
     * @param optionDisableDiscount       if true, calculation are done without discount
     * @param stagesBasedOnEntity      if true, the order value counts commissions (only primaries unless cross version order value is set)
     *                                 and budget relevant addenda
     * @return {@link StageFulfilmentDegreeSimpleCommon}
     */
    @Nonnull
    @ProofOfConcept(value = "Stage Fulfilment for Dashboards")
    public StageFulfilmentDegreeSimpleCommon stageFulfilmentDegree(
            @NonNull final Iterable<Quotation> stages,
            @NonNull final Iterable<Long> stagePositionIdsFilter,
            @NonNull final Iterable<Long> userIdsFilter,
            @NonNull final Range<LocalDate> projectExecutionDateRange,
            @NonNull final Iterable<String> costCenters,
            final boolean optionMergePositions,
            final boolean optionMergeChangeInQuantity,
            final boolean optionDisableDiscount,
            final boolean stagesBasedOnEntity) {

        // With no stages there is nothing to query, so the empty result is returned before any
        // handler is called.
        if(Iterables.isEmpty(stages)) {
            return StageFulfilmentDegreeSimpleCommon.empty();
        }

        // query params
        final Iterable<Long> stageIds = 
            IterableHelper.stream(stages)
            .map(Quotation::getId)
            .collect(ImmutableSet.toImmutableSet());

        // Nulls are removed first because ImmutableSet.copyOf throws NullPointerException on null
        // elements. The set also drops duplicate ids.
        final Iterable<Long> positionIds =
                ImmutableSet.copyOf(Iterables.filter(stagePositionIdsFilter, Objects::nonNull));

        // When true, keys that have measurements but no stage row are reported as zero records in
        // the last branch of the loop instead of with their measured values. This applies because
        // the measurement query below does not receive positionIds.
        final boolean filterPositions = !Iterables.isEmpty(positionIds);

        // quotation
        final Iterable<StageAmountPriceWage> stageAmountPriceWagesRaw = stageHandler.amountPriceWage(
                stageIds,
                positionIds,
                EPositionType.WAGE_AND_VALUE_TYPES
        );

        final Iterable<User> users = userHandler.allByIds(userIdsFilter);

        // With discounts disabled the map below ends up empty, so every discount lookup in sum
        // falls back to 0. Values still pass through discount(), which rounds them to two
        // decimals.
        final Iterable<AddendumDiscount> iAddendumDiscounts = optionDisableDiscount
                ? ImmutableList.of()
                : stageHandler.allStageDiscounts(stages);

        // Keys by the pair of stage number and addendum number and stores the combined discount
        // percentage, with nulls counted as 0. For example, a general discount of 5 and another
        // discount of 3 give 8, meaning 8 percent.
        final Map<Pair<String, Long>, BigDecimal> addendumDiscountByKey =
                MapsHelper.mapFirst(iAddendumDiscounts, this::key, item -> {
                    final BigDecimal generalDiscount =
                            MoreObjects.<BigDecimal>firstNonNull(item.getGeneralDiscount(), BigDecimal.ZERO);
                    final BigDecimal otherDiscount =
                            MoreObjects.<BigDecimal>firstNonNull(item.getOtherDiscount(), BigDecimal.ZERO);
                    return generalDiscount.add(otherDiscount);
                });

        // A single stage with the QUANTE_V1 origin is enough to switch the key style and the
        // measurement query for all rows of this call.
        final boolean containsOldStage =
            IterableHelper.stream(stages)
            .anyMatch(item -> EStageOrigin.QUANTE_V1 == item.getOrigin());

        // Both key functions are chosen from the same flag and the same merge options, so stage
        // rows and measurement rows for one position produce identical strings. The per-key join
        // in the loop below depends on this match.
        final Function<MeasurementAmountPriceWage, String> measurementAmountPriceWageKeyFn = containsOldStage
                ? item -> keyBySPN(item, optionMergePositions, optionMergeChangeInQuantity)
                : item -> keyById(item, optionMergePositions, optionMergeChangeInQuantity);

        // Stage-side counterpart of the measurement key function above. With either merge option
        // set, keyById delegates to keyBySPN, so both choices then give the same key.
        final Function<StageAmountPriceWage, String> positionKeyFn = containsOldStage
                ? item -> keyBySPN(item, optionMergePositions, optionMergeChangeInQuantity)
                : item -> keyById(item, optionMergePositions, optionMergeChangeInQuantity);

        // Merging runs if either option is set. mergeChangeInQuantityS changes the rows in place
        // and returns the same iterable it received, so stageAmountPriceWagesRaw then holds the
        // merged values too.
        final Iterable<StageAmountPriceWage> stageAmountPriceWages =
                !optionMergePositions && !optionMergeChangeInQuantity
                ? stageAmountPriceWagesRaw
                : this.mergeChangeInQuantityS(stageAmountPriceWagesRaw);

        // A Map holds one row per key. When the chosen key leaves out parts such as stage number
        // or position type, several rows can share a key and only one of them is kept here.
        final Map<String, StageAmountPriceWage> stageAmountPriceWageMap =
            MapsHelper.mapFirst(
                stageAmountPriceWages,
                positionKeyFn
            );

         // The query method follows containsOldStage, so measurement rows match the key style
         // chosen for stage rows. positionIds is not passed here, so measurements of every
         // position in the stages come back and the position filter takes effect only through
         // filterPositions.
         final Iterable<MeasurementAmountPriceWage> measurementAmountPriceWagesRaw = containsOldStage
                ? measurementHandler.amountPriceWageBySPN(
                    stageIds,
                    ImmutableList.of(),
                    EMeasurementState.ALL_RELEVANT_FOR_FULFILMENT_DEGREE,
                    projectExecutionDateRange,
                    users,
                    costCenters
                )
                : measurementHandler.amountPriceWageById(
                    stageIds,
                    ImmutableList.of(),
                    EMeasurementState.ALL_RELEVANT_FOR_FULFILMENT_DEGREE,
                    projectExecutionDateRange,
                    users,
                    costCenters
                );

         // Uses the same condition as the stage merge, so both sides are merged or neither is.
         final Iterable<MeasurementAmountPriceWage> measurementAmountPriceWages = !optionMergePositions && !optionMergeChangeInQuantity
                 ? measurementAmountPriceWagesRaw
                 : this.mergeChangeInQuantityM(measurementAmountPriceWagesRaw);

        // A Multimap keeps every measurement row under its key, so several measurements of one
        // position are all summed later.
        final Multimap<String, MeasurementAmountPriceWage> measurementAmountPriceWageMap =
            MapsHelper.map(
                measurementAmountPriceWages,
                measurementAmountPriceWageKeyFn,
                item -> item
            );

        // Supplies the descriptive fields (stage, entity, project, texts, price per unit) for each
        // key in the loop. It is built with the same key function as stageAmountPriceWageMap.
        final Map<String, StageAmountPriceWage> positionByKey = MapsHelper.mapFirst(stageAmountPriceWagesRaw, positionKeyFn);

        // Sorts by surrogate position number, then addendum number, then sequence number, and maps
        // each row to its key. The ImmutableSet keeps the first-seen order and drops repeated
        // keys, so merged positions appear once.
        final ImmutableSet<String> positionSortedKeys =
            ImmutableList.sortedCopyOf(AmountPriceWageComparator.of(), stageAmountPriceWagesRaw)
            .stream()
            .map(positionKeyFn)
            .collect(ImmutableSet.toImmutableSet());

        // Per-key accumulators that are filled in the loop and summed into the report totals
        // afterwards. Each key is visited exactly once, so each one holds at most one value per
        // key.
        final Multimap<String, BigDecimal> totalMeasurementValue = ArrayListMultimap.create();
        final Multimap<String, BigDecimal> totalMeasurementMaterialSellingPriceValue = ArrayListMultimap.create();
        final Multimap<String, BigDecimal> totalMeasurementCompanyWageValue = ArrayListMultimap.create();
        final Multimap<String, BigDecimal> totalMeasurementSquadWageValue = ArrayListMultimap.create();
        final Multimap<String, BigDecimal> totalMeasurementExternalServiceSellingPriceValue = ArrayListMultimap.create();

        final Multimap<String, BigDecimal> accountedMeasurementValue = ArrayListMultimap.create();
        final Multimap<String, BigDecimal> accountedMeasurementMaterialSellingPriceValue = ArrayListMultimap.create();
        final Multimap<String, BigDecimal> accountedMeasurementCompanyWageValue = ArrayListMultimap.create();
        final Multimap<String, BigDecimal> accountedMeasurementSquadWageValue = ArrayListMultimap.create();
        final Multimap<String, BigDecimal> accountedMeasurementExternalServiceSellingPriceValue = ArrayListMultimap.create();

        final Multimap<String, BigDecimal> notAccountedMeasurementValue = ArrayListMultimap.create();
        final Multimap<String, BigDecimal> notAccountedMeasurementMaterialSellingPriceValue = ArrayListMultimap.create();
        final Multimap<String, BigDecimal> notAccountedMeasurementCompanyWageValue = ArrayListMultimap.create();
        final Multimap<String, BigDecimal> notAccountedMeasurementSquadWageValue = ArrayListMultimap.create();
        final Multimap<String, BigDecimal> notAccountedMeasurementExternalServiceSellingPriceValue = ArrayListMultimap.create();

        // Per-key measured amounts for the three state sets. Unlike the value accumulators, these
        // feed the fulfilment degree of the individual position records.
        final Multimap<String, BigDecimal> totalMeasurementAmounts = ArrayListMultimap.create();
        final Multimap<String, BigDecimal> notAccountedMeasurementAmounts = ArrayListMultimap.create();
        final Multimap<String, BigDecimal> accountedMeasurementAmounts = ArrayListMultimap.create();

        final Multimap<String, BigDecimal> stageCompanyWagesAll = ArrayListMultimap.create();
        final Multimap<String, BigDecimal> stageSquadWagesAll = ArrayListMultimap.create();
        final Multimap<String, BigDecimal> stageMaterialSellingPriceAll = ArrayListMultimap.create();
        final Multimap<String, BigDecimal> stageExternalServiceSellingPriceAll = ArrayListMultimap.create();

        // Read back only in the loop. A key that had no stage row has no entry here, and summing
        // get(key) then yields 0.
        final Multimap<String, BigDecimal> stageOrderedAmounts = ArrayListMultimap.create();

        // Receives exactly one record per key, in the order of allKeysSorted, because each branch
        // of the loop adds one.
        final ImmutableList.Builder<StageFulfilmentDegreePositionCommon> positionCommonsBuilder = ImmutableList.builder();

        // take ALL measurement keys
        final Set<String> measurementKeys = measurementAmountPriceWageMap.keySet();
        // Measurement keys that match no stage row. This happens for measurements of positions
        // left out by the position filter, or when measurement keys differ from position keys.
        final Sets.SetView<String> difference = Sets.difference(measurementKeys, positionSortedKeys);
        // Stage positions come first in comparator order, followed by measurement-only keys in the
        // key set's iteration order. The difference excludes position keys, so no key is visited
        // twice.
        final Iterable<String> allKeysSorted =
                ImmutableList.<String>builder()
                .addAll(positionSortedKeys)
                .addAll(difference)
                .build();

        // calculate base data

        allKeysSorted.forEach(key -> {
            // These two presence flags, together with filterPositions, select which of the three
            // record branches below runs.
            final boolean positionIsPresent = stageAmountPriceWageMap.containsKey(key);
            final boolean measurementPositionIsPresent = measurementAmountPriceWageMap.containsKey(key);

            if(positionIsPresent) {
                final StageAmountPriceWage stageAmountPriceWage = stageAmountPriceWageMap.get(key);
                // Nulls become 0 so that the sums in the record branches never meet a null.
                final BigDecimal orderedAmount = MoreObjects.firstNonNull(stageAmountPriceWage.getOrderedAmount(), BigDecimal.ZERO);
                stageOrderedAmounts.put(key, orderedAmount);

                final BigDecimal companyWageAggregated = MoreObjects.firstNonNull(stageAmountPriceWage.getCompanyWageAggregated(), BigDecimal.ZERO);
                stageCompanyWagesAll.put(key, companyWageAggregated);

                final BigDecimal squadWageAggregated = MoreObjects.firstNonNull(stageAmountPriceWage.getSquadWageAggregated(), BigDecimal.ZERO);
                stageSquadWagesAll.put(key, squadWageAggregated);

                final BigDecimal materialSellingPriceAggregated = MoreObjects.firstNonNull(stageAmountPriceWage.getMaterialSellingPriceAggregated(), BigDecimal.ZERO);
                stageMaterialSellingPriceAll.put(key, materialSellingPriceAggregated);

                final BigDecimal externalServiceSellingPriceAggregated = MoreObjects.firstNonNull(stageAmountPriceWage.getExternalServiceSellingPriceAggregated(), BigDecimal.ZERO);
                stageExternalServiceSellingPriceAll.put(key, externalServiceSellingPriceAggregated);
            }

            if(measurementPositionIsPresent) {
                final Collection<MeasurementAmountPriceWage> measurementAmountPriceWagesForSPN =
                        measurementAmountPriceWageMap.get(key);

                // Amounts are summed with an empty discount map, so no discount applies. Each row
                // is still rounded to two decimals by discount() before adding.
                final BigDecimal productsAllSum = sum(
                        measurementAmountPriceWagesForSPN,
                        EMeasurementState.ALL_RELEVANT_FOR_FULFILMENT_DEGREE,
                        MeasurementAmountPriceWage::getProduct,
                        ImmutableMap.of()
                );
                totalMeasurementAmounts.put(key, productsAllSum);

                // The same sum restricted to NOT_ACCOUNTED_STATES. The next sum uses
                // ACCOUNTED_STATES. Together these give the three views all, not accounted and
                // accounted.
                final BigDecimal productNotAccountedSum = sum(
                        measurementAmountPriceWagesForSPN,
                        EMeasurementState.NOT_ACCOUNTED_STATES,
                        MeasurementAmountPriceWage::getProduct,
                        ImmutableMap.of()
                );
                notAccountedMeasurementAmounts.put(key, productNotAccountedSum);

                final BigDecimal productAccountedSum = sum(
                        measurementAmountPriceWagesForSPN,
                        EMeasurementState.ACCOUNTED_STATES,
                        MeasurementAmountPriceWage::getProduct,
                        ImmutableMap.of()
                );
                accountedMeasurementAmounts.put(key, productAccountedSum);


                // Prices use the discount of each row's stage and addendum. For example, a row
                // price of 200 with an 8 percent discount gives 200 × 0.9200 = 184.00.
                final BigDecimal priceAllSum = sum(
                        measurementAmountPriceWagesForSPN,
                        EMeasurementState.ALL_RELEVANT_FOR_FULFILMENT_DEGREE,
                        MeasurementAmountPriceWage::getPrice,
                        addendumDiscountByKey
                );
                totalMeasurementValue.put(key, priceAllSum);

                final BigDecimal priceNotAccountedSum = sum(
                        measurementAmountPriceWagesForSPN,
                        EMeasurementState.NOT_ACCOUNTED_STATES,
                        MeasurementAmountPriceWage::getPrice,
                        addendumDiscountByKey
                );
                notAccountedMeasurementValue.put(key, priceNotAccountedSum);

                final BigDecimal priceAccountedSum = sum(
                        measurementAmountPriceWagesForSPN,
                        EMeasurementState.ACCOUNTED_STATES,
                        MeasurementAmountPriceWage::getPrice,
                        addendumDiscountByKey
                );
                accountedMeasurementValue.put(key, priceAccountedSum);


                // Squad wage sums are taken without discount, while the company wage, material and
                // external service sums below pass the discount map.
                final BigDecimal squadWageAllSum = sum(
                        measurementAmountPriceWagesForSPN,
                        EMeasurementState.ALL_RELEVANT_FOR_FULFILMENT_DEGREE,
                        MeasurementAmountPriceWage::getSquadWageAggregated,
                        ImmutableMap.of()
                );
                totalMeasurementSquadWageValue.put(key, squadWageAllSum);

                final BigDecimal wageNotAccountedSum = sum(
                        measurementAmountPriceWagesForSPN,
                        EMeasurementState.NOT_ACCOUNTED_STATES,
                        MeasurementAmountPriceWage::getSquadWageAggregated,
                        ImmutableMap.of()
                );
                notAccountedMeasurementSquadWageValue.put(key, wageNotAccountedSum);

                final BigDecimal wageAccountedSum = sum(
                        measurementAmountPriceWagesForSPN,
                        EMeasurementState.ACCOUNTED_STATES,
                        MeasurementAmountPriceWage::getSquadWageAggregated,
                        ImmutableMap.of()
                );
                accountedMeasurementSquadWageValue.put(key, wageAccountedSum);


                // Company wage is discounted per row like the price, using the stage number and
                // addendum number of the row.
                final BigDecimal companyWageAllSum = sum(
                        measurementAmountPriceWagesForSPN,
                        EMeasurementState.ALL_RELEVANT_FOR_FULFILMENT_DEGREE,
                        MeasurementAmountPriceWage::getCompanyWageAggregated,
                        addendumDiscountByKey
                );
                totalMeasurementCompanyWageValue.put(key, companyWageAllSum);

                final BigDecimal companyWageNotAccountedSum = sum(
                        measurementAmountPriceWagesForSPN,
                        EMeasurementState.NOT_ACCOUNTED_STATES,
                        MeasurementAmountPriceWage::getCompanyWageAggregated,
                        addendumDiscountByKey
                );
                notAccountedMeasurementCompanyWageValue.put(key, companyWageNotAccountedSum);

                final BigDecimal companyWageAccountedSum = sum(
                        measurementAmountPriceWagesForSPN,
                        EMeasurementState.ACCOUNTED_STATES,
                        MeasurementAmountPriceWage::getCompanyWageAggregated,
                        addendumDiscountByKey
                );
                accountedMeasurementCompanyWageValue.put(key, companyWageAccountedSum);


                // Material and external service selling prices are also discounted per row before
                // summing.
                final BigDecimal materialSellingPriceAllSum = sum(
                        measurementAmountPriceWagesForSPN,
                        EMeasurementState.ALL_RELEVANT_FOR_FULFILMENT_DEGREE,
                        MeasurementAmountPriceWage::getMaterialSellingPriceAggregated,
                        addendumDiscountByKey
                );
                totalMeasurementMaterialSellingPriceValue.put(key, materialSellingPriceAllSum);

                final BigDecimal materialSellingPriceNotAccountedSum = sum(
                        measurementAmountPriceWagesForSPN,
                        EMeasurementState.NOT_ACCOUNTED_STATES,
                        MeasurementAmountPriceWage::getMaterialSellingPriceAggregated,
                        addendumDiscountByKey
                );
                notAccountedMeasurementMaterialSellingPriceValue.put(key, materialSellingPriceNotAccountedSum);

                final BigDecimal materialSellingPriceAccountedSum = sum(
                        measurementAmountPriceWagesForSPN,
                        EMeasurementState.ACCOUNTED_STATES,
                        MeasurementAmountPriceWage::getMaterialSellingPriceAggregated,
                        addendumDiscountByKey
                );
                accountedMeasurementMaterialSellingPriceValue.put(key, materialSellingPriceAccountedSum);


                final BigDecimal externalServiceSellingPriceSum = sum(
                        measurementAmountPriceWagesForSPN,
                        EMeasurementState.ALL_RELEVANT_FOR_FULFILMENT_DEGREE,
                        MeasurementAmountPriceWage::getExternalServiceSellingPriceAggregated,
                        addendumDiscountByKey
                );
                totalMeasurementExternalServiceSellingPriceValue.put(key, externalServiceSellingPriceSum);

                final BigDecimal externalServiceSellingPriceNotAccountedSum = sum(
                        measurementAmountPriceWagesForSPN,
                        EMeasurementState.NOT_ACCOUNTED_STATES,
                        MeasurementAmountPriceWage::getExternalServiceSellingPriceAggregated,
                        addendumDiscountByKey
                );
                notAccountedMeasurementExternalServiceSellingPriceValue.put(key, externalServiceSellingPriceNotAccountedSum);

                final BigDecimal externalServiceSellingPriceAccountedSum = sum(
                        measurementAmountPriceWagesForSPN,
                        EMeasurementState.ACCOUNTED_STATES,
                        MeasurementAmountPriceWage::getExternalServiceSellingPriceAggregated,
                        addendumDiscountByKey
                );
                accountedMeasurementExternalServiceSellingPriceValue.put(key, externalServiceSellingPriceAccountedSum);
            }

            // position data

            final StageAmountPriceWage stagePosition = positionByKey.get(key);

            // Without a stage row, numeric ids default to -1 and texts to "n/a". Measurement-only
            // keys therefore show up in the output with these placeholders.
            final Long stageId =
                    null != stagePosition
                            ? MoreObjects.firstNonNull(stagePosition.getStageId(), -1L)
                            : -1L;
            final String stageNumber =
                    null != stagePosition
                            ? StringUtils.defaultIfBlank(stagePosition.getStageNumber(), "n/a")
                            : "n/a";
            final String stageAlias =
                    null != stagePosition
                            ? StringUtils.defaultIfBlank(stagePosition.getStageAlias(), "n/a")
                            : "n/a";
            final Integer stageVersion =
                    null != stagePosition
                            ? stagePosition.getStageVersion()
                            : null;
            final String stageText =
                    null != stagePosition
                            ? StageHelper.stageText(stagePosition)
                            : "n/a";

            // A stage row with no addendum number gives 0, while a missing stage row gives -1, so
            // the output distinguishes the two cases.
            final Long addendumNumber =
                    null != stagePosition
                            ? MoreObjects.<Long>firstNonNull(stagePosition.getAddendumNumber(), 0L)
                            : -1L;

            final Long entityId =
                    null != stagePosition
                            ? MoreObjects.firstNonNull(stagePosition.getEntityId(), -1L)
                            : -1L;
            final String entityNumber =
                    null != stagePosition
                            ? StringUtils.defaultIfBlank(stagePosition.getEntityNumber(), "n/a")
                            : "n/a";
            final String entityAlias =
                    null != stagePosition
                            ? StringUtils.defaultIfBlank(stagePosition.getEntityAlias(), "n/a")
                            : "n/a";

            final Long projectId =
                    null != stagePosition
                            ? MoreObjects.firstNonNull(stagePosition.getProjectId(), -1L)
                            : -1L;
            final String projectName =
                    null != stagePosition
                            ? StringUtils.defaultIfBlank(stagePosition.getProjectName(), "n/a")
                            : "n/a";
            final String projectReferenceId =
                    null != stagePosition
                            ? StringUtils.defaultIfBlank(stagePosition.getProjectReferenceId(), "n/a")
                            : "n/a";

            final Long subProjectId =
                    null != stagePosition
                            ? MoreObjects.firstNonNull(stagePosition.getSubProjectId(), -1L)
                            : -1L;
            final String subProjectName =
                    null != stagePosition
                            ? StringUtils.defaultIfBlank(stagePosition.getSubProjectName(), "n/a")
                            : "n/a";

            final Long stagePositionId =
                    null != stagePosition
                            ? MoreObjects.firstNonNull(stagePosition.getPositionId(), -1L)
                            : -1L;
            // Used only by the zero record in the last branch. The other branches take the ordered
            // amount from stageOrderedAmounts.
            final BigDecimal orderedAmountFallback =
                    null != stagePosition
                            ? MoreObjects.firstNonNull(stagePosition.getOrderedAmount(), BigDecimal.ZERO)
                            : BigDecimal.ZERO;
            // Position texts are trimmed and a null becomes an empty string, not "n/a" as for the
            // stage and project fields.
            final String positionNumber =
                    null != stagePosition
                            ? StringUtils.trimToEmpty(stagePosition.getPositionNumber())
                            : "";
            final Integer subPositionNumber =
                    null != stagePosition
                            ? stagePosition.getSubPositionNumber()
                            : null;
            final String surrogatePositionNumber =
                    null != stagePosition
                            ? StringUtils.trimToEmpty(stagePosition.getSurrogatePositionNumber())
                            : "";
            final String shortText =
                    null != stagePosition
                            ? StringUtils.trimToEmpty(stagePosition.getShortText())
                            : "";
            final String longText =
                    null != stagePosition
                            ? StringUtils.trimToEmpty(stagePosition.getLongText())
                            : "";
            final BigDecimal pricePerUnit =
                    null != stagePosition
                            ? MoreObjects.firstNonNull(stagePosition.getPricePerUnit(), BigDecimal.ZERO)
                            : BigDecimal.ZERO;
            final BigDecimal price =
                    null != stagePosition
                            ? MoreObjects.firstNonNull(stagePosition.getPrice(), BigDecimal.ZERO)
                            : BigDecimal.ZERO;
            final String unit =
                    null != stagePosition
                            ? StringUtils.trimToEmpty(stagePosition.getUnit())
                            : "";

            // The enum's name() is what goes into the record, so a null type appears as UNKNOWN.
            final EAlternativePositionType alternativePositionType =
                    null != stagePosition
                            ? MoreObjects.firstNonNull(stagePosition.getAlternativePositionType(), EAlternativePositionType.UNKNOWN)
                            : EAlternativePositionType.UNKNOWN;

            // Both sides exist, so the fulfilment degree can be computed against the ordered
            // amount of the stage row.
            if(positionIsPresent && measurementPositionIsPresent) {
                // Each accumulator holds at most one value for the key, so these reductions return
                // that value, or 0 when nothing was stored.
                final BigDecimal stageOrderedAmount = stageOrderedAmounts.get(key).stream().reduce(BigDecimal.ZERO, BigDecimal::add);
                final BigDecimal measurementAmountAll = totalMeasurementAmounts.get(key).stream().reduce(BigDecimal.ZERO, BigDecimal::add);
                final BigDecimal measurementAmountNotAccounted = notAccountedMeasurementAmounts.get(key).stream().reduce(BigDecimal.ZERO, BigDecimal::add);
                final BigDecimal measurementAmountAccounted = accountedMeasurementAmounts.get(key).stream().reduce(BigDecimal.ZERO, BigDecimal::add);

                // For example, an ordered amount of 50 and a measured amount of 20 give 20 / 50 =
                // 0.40000, then × 100 = 40.00.
                final BigDecimal fulfilmentDegreeAll = fulfilmentDegree(stageOrderedAmount, measurementAmountAll);
                final BigDecimal fulfilmentDegreeMeasurementNotAccounted = fulfilmentDegree(stageOrderedAmount, measurementAmountNotAccounted);
                final BigDecimal fulfilmentDegreeMeasurementAccounted = fulfilmentDegree(stageOrderedAmount, measurementAmountAccounted);


                // Measured value at the stage's unit price, for example 20 × 12.50 = 250.00,
                // computed separately for each of the three state sets.
                final BigDecimal valueInMeasurementAll = valueInMeasurement(pricePerUnit, measurementAmountAll);
                final BigDecimal valueInMeasurementNotAccounted = valueInMeasurement(pricePerUnit, measurementAmountNotAccounted);
                final BigDecimal valueInMeasurementAccounted = valueInMeasurement(pricePerUnit, measurementAmountAccounted);

                positionCommonsBuilder.add(
                    StageFulfilmentDegreePositionCommon.of(
                        stageId, stageNumber, stageAlias, stageVersion, stageText,
                        entityId, entityNumber, entityAlias,
                        stagePositionId, addendumNumber,
                        projectId, projectName, projectReferenceId,
                        subProjectId, subProjectName,
                        positionNumber, subPositionNumber,
                        alternativePositionType.name(),
                        surrogatePositionNumber, shortText, longText,
                        stageOrderedAmount,
                        unit, pricePerUnit, price,
                        measurementAmountAll,
                        fulfilmentDegreeAll,
                        valueInMeasurementAll,
                        measurementAmountNotAccounted,
                        fulfilmentDegreeMeasurementNotAccounted,
                        valueInMeasurementNotAccounted,
                        measurementAmountAccounted,
                        fulfilmentDegreeMeasurementAccounted,
                        valueInMeasurementAccounted
                    )
                );
            } else
            if(!filterPositions && measurementPositionIsPresent) {
                /*
                 * No position filter and only measurements exist for this key:
                 * show the measurement values without fulfilment degree.
                 */

                final BigDecimal stageOrderedAmount = stageOrderedAmounts.get(key).stream().reduce(BigDecimal.ZERO, BigDecimal::add);
                // In this branch the stage ordered amount is always 0. The branch runs only when
                // no stage row exists for the key, so stageOrderedAmounts was never filled for it.
                final BigDecimal measurementAmountAll = totalMeasurementAmounts.get(key).stream().reduce(BigDecimal.ZERO, BigDecimal::add);
                final BigDecimal measurementAmountNotAccounted = notAccountedMeasurementAmounts.get(key).stream().reduce(BigDecimal.ZERO, BigDecimal::add);
                final BigDecimal measurementAmountAccounted = accountedMeasurementAmounts.get(key).stream().reduce(BigDecimal.ZERO, BigDecimal::add);

                // pricePerUnit comes from positionByKey and is 0 when that map has no row for the
                // key, which makes these values 0 as well.
                final BigDecimal valueInMeasurementAll = valueInMeasurement(pricePerUnit, measurementAmountAll);
                final BigDecimal valueInMeasurementNotAccounted = valueInMeasurement(pricePerUnit, measurementAmountNotAccounted);
                final BigDecimal valueInMeasurementAccounted = valueInMeasurement(pricePerUnit, measurementAmountAccounted);

                positionCommonsBuilder.add(
                        StageFulfilmentDegreePositionCommon.of(
                                stageId, stageNumber, stageAlias, stageVersion, stageText,
                                entityId, entityNumber, entityAlias,
                                stagePositionId, addendumNumber,
                                projectId, projectName, projectReferenceId,
                                subProjectId, subProjectName,
                                positionNumber, subPositionNumber,
                                alternativePositionType.name(),
                                surrogatePositionNumber, shortText, longText,
                                stageOrderedAmount,
                                unit, pricePerUnit, price,
                                measurementAmountAll,
                                BigDecimal.ZERO, // fulfilment degree (all)
                                valueInMeasurementAll,
                                measurementAmountNotAccounted,
                                BigDecimal.ZERO, // fulfilment degree (not accounted)
                                valueInMeasurementNotAccounted,
                                measurementAmountAccounted,
                                BigDecimal.ZERO, // fulfilment degree (accounted)
                                valueInMeasurementAccounted
                        )
                );
            } else {
                // position without measurements, or measurements excluded by the position filter

                positionCommonsBuilder.add(
                    StageFulfilmentDegreePositionCommon.zero(
                        stageId, stageNumber,
                        stageAlias, stageVersion, stageText,
                        entityId, entityNumber, entityAlias,
                        stagePositionId, addendumNumber,
                        projectId, projectName, projectReferenceId,
                        subProjectId, subProjectName,
                        positionNumber, subPositionNumber,
                        alternativePositionType.name(),
                        surrogatePositionNumber, shortText, longText,
                        orderedAmountFallback,
                        unit, pricePerUnit, price
                    )
                );
            }

        });

        /*
            now, calculate totals based on measurements data
            if no data is available, it'll be 0, else it is sum
         */

        final List<StageFulfilmentDegreePositionCommon> positionCommons = positionCommonsBuilder.build();

        // final results

        final StageFulfilmentDegreeSimpleCommon common = new StageFulfilmentDegreeSimpleCommon();

        // Collected through sets, so each number appears once. Measurement-only keys contribute
        // "n/a".
        final Iterable<String> entityNumbers =
                positionCommons
                .stream()
                .map(AbstractStageFulfilmentDegreePositionCommon::getEntityNumber)
                .collect(ImmutableSet.toImmutableSet());

        final Iterable<String> stageNumbers =
                positionCommons
                .stream()
                .map(AbstractStageFulfilmentDegreePositionCommon::getStageNumber)
                .collect(ImmutableSet.toImmutableSet());

        common.setEntityNumbers(ImmutableList.copyOf(entityNumbers));
        common.setStageNumbers(ImmutableList.copyOf(stageNumbers));
        // Stage ids come from the input stages, not from the position records, so stages without
        // any rows are still listed.
        common.setStageIds(ImmutableList.copyOf(stageIds));

        // value in measurements (= sum)

        this.apply(totalMeasurementValue, common::setTotalMeasurementValue);
        // Each total is the plain sum of the per-key values, with discounts already applied where
        // sum passed the map. With no measurements at all, every total is 0.
        this.apply(totalMeasurementMaterialSellingPriceValue, common::setTotalMeasurementMaterialSellingPriceValue);
        this.apply(totalMeasurementExternalServiceSellingPriceValue, common::setTotalMeasurementExternalServiceSellingPriceValue);
        this.apply(totalMeasurementCompanyWageValue, common::setTotalMeasurementCompanyWageValue);
        this.apply(totalMeasurementSquadWageValue, common::setTotalMeasurementSquadWageValue);

        // Accounted and not-accounted totals are built the same way from their own per-key
        // accumulators.
        this.apply(accountedMeasurementValue, common::setAccountedMeasurementValue);
        this.apply(accountedMeasurementMaterialSellingPriceValue, common::setAccountedMeasurementMaterialSellingPriceValue);
        this.apply(accountedMeasurementExternalServiceSellingPriceValue, common::setAccountedMeasurementExternalServiceSellingPriceValue);
        this.apply(accountedMeasurementCompanyWageValue, common::setAccountedMeasurementCompanyWageValue);
        this.apply(accountedMeasurementSquadWageValue, common::setAccountedMeasurementSquadWageValue);

        this.apply(notAccountedMeasurementValue, common::setNotAccountedMeasurementValue);
        this.apply(notAccountedMeasurementMaterialSellingPriceValue, common::setNotAccountedMeasurementMaterialSellingPriceValue);
        this.apply(notAccountedMeasurementExternalServiceSellingPriceValue, common::setNotAccountedMeasurementExternalServiceSellingPriceValue);
        this.apply(notAccountedMeasurementCompanyWageValue, common::setNotAccountedMeasurementCompanyWageValue);
        this.apply(notAccountedMeasurementSquadWageValue, common::setNotAccountedMeasurementSquadWageValue);

        // wage sum overall

        final Set<Long> standardPositionIds =
                IterableHelper.stream(stageAmountPriceWages)
                .filter(item -> item.getPositionType() == EPositionType.STANDARD)
                .map(StageAmountPriceWage::getPositionId)
                .filter(Objects::nonNull)
                .collect(ImmutableSet.toImmutableSet());

        // merged change in quantity rows hold the combined values already held by their standard row
        final Iterable<StageAmountPriceWage> stageAmountPriceWagesForTotals =
                !optionMergePositions && !optionMergeChangeInQuantity
                ? stageAmountPriceWages
                : IterableHelper.stream(stageAmountPriceWages)
                  .filter(item -> item.getPositionType() != EPositionType.CHANGE_IN_QUANTITY
                          || !standardPositionIds.contains(item.getReferencePositionId()))
                  .collect(ImmutableList.toImmutableList());

        // When merging, a change-in-quantity row carries the same combined values as its standard
        // row. For example, a standard price of 100 and a change of 20 leave both rows at 120, and
        // this filtered list counts 120 instead of 240.
        this.apply(stageAmountPriceWagesForTotals, StageAmountPriceWage::getSquadWageAggregated, common::setStageSquadWageValue);
        this.apply(stageAmountPriceWagesForTotals, StageAmountPriceWage::getCompanyWageAggregated, common::setStageCompanyWageValue);
        this.apply(stageAmountPriceWagesForTotals, StageAmountPriceWage::getMaterialSellingPriceAggregated, common::setStageMaterialSellingPriceValue);
        // External service selling price is summed over all rows because neither merge helper
        // changes it, so each row still holds only its own value.
        this.apply(stageAmountPriceWages, StageAmountPriceWage::getExternalServiceSellingPriceAggregated, common::setStageExternalServiceSellingPriceValue);
        // The stage price total uses the same filtered list as the wage and material totals.
        this.apply(stageAmountPriceWagesForTotals, StageAmountPriceWage::getPrice, common::setStagePriceValue);


        // quotation and commission (variant dependent how budget is calculated)

        final boolean crossOrderValue =
            IterableHelper.stream(stages)
            .filter(item -> item.getStageType() == EQStageType.COMMISSION)
            .<Boolean>map(item -> MoreObjects.<Boolean>firstNonNull(item.getFlagCrossVersionOrderValue(), false))
            .reduce(false, (left, right) -> left || right);

        // Taken from the stage objects themselves, so the position, user, date and cost-center
        // filters have no effect on this total.
        final BigDecimal totalOrderValue =
            IterableHelper.stream(stages)
            .filter(item -> {
                // include = true
                // exclude = false

                // based on entity: commissions (only primaries, unless cross version order value)
                //                  and addenda (only if budget relevant)
                // otherwise: all stages, addenda only if budget relevant

                final EQStageType stageType = item.getStageType();

                // A stage counts as an addendum if its type is one of ADDENDUM_TYPES. A commission
                // is recognised by the COMMISSION type alone.
                final boolean isCommission = (EQStageType.COMMISSION == stageType);
                final boolean isAddendumType = Iterables.contains(EQStageType.ADDENDUM_TYPES, stageType);

                if(stagesBasedOnEntity) {
                    if(isCommission) {
                        final QEntity entity = item.getQEntity();
                        // Compares object identity with the entity's primary stage. A commission
                        // without an entity is never primary.
                        final boolean isPrimaryCommission = null != entity && (entity.getPrimaryStage() == item);

                        return (crossOrderValue /* cross version order value: every commission counts */ || isPrimaryCommission);
                    } else
                    if(isAddendumType && Boolean.TRUE == item.getFlagBudgetRelevant()) {
                        return true;
                    }

                    // In entity mode everything else is excluded, including quotations and addenda
                    // that are not budget relevant. A null budget flag also counts as not
                    // relevant.
                    return false;
                } else {
                    // In the other mode, addenda are included only with the budget flag set, and
                    // every non-addendum stage is included.
                    if (isAddendumType) {
                        if(Boolean.TRUE == item.getFlagBudgetRelevant()) {
                            return true;
                        }
                        return false;
                    }
                    return true; // quotation and commission all
                }
            })
            .map(item -> {
                // null safe

                final BigDecimal relevantOrderValue =
                        optionDisableDiscount
                        ? item.getOrderValue()
                        : item.getOrderValueWithDiscount();


                // The estimate is used only when the chosen order value is null. For example, a
                // null discounted order value and an estimate of 5000 contribute 5000.
                final BigDecimal orderValueEstimate =
                        MoreObjects.<BigDecimal>firstNonNull(item.getOrderValueEstimate(), BigDecimal.ZERO);

                // The discounted order value is used unless discounts are disabled, and either one
                // is replaced by the estimate when it is null.
                final boolean orderValueSet = null != relevantOrderValue;

                // order value if set, otherwise the estimate (0 if not set)
                return orderValueSet ? relevantOrderValue : orderValueEstimate;
            })
            .reduce(BigDecimal.ZERO, BigDecimal::add);

        // Stages that pass the filter and have neither an order value nor an estimate add 0, so
        // the total is 0 when nothing qualifies.
        common.setStageOrderValue(totalOrderValue);


        // The records are in the order of allKeysSorted: positions first, then measurement-only
        // keys.
        common.setPositions(positionCommons);


        return common;
    }

    /**
     * Merge change in quantity positions into their referenced standard positions
     *
     * @param measurementAmountPriceWagesRaw
     */
    private @Nonnull Iterable<MeasurementAmountPriceWage> mergeChangeInQuantityM(
            @NonNull final Iterable<MeasurementAmountPriceWage> measurementAmountPriceWagesRaw
    ) {

        // Keys standard rows by measurement id, position id and unit price. Rows without a
        // position id are skipped, and two standard rows with the same triple make toImmutableMap
        // throw IllegalArgumentException.
        final Map<Triple<Long, Long, BigDecimal>, MeasurementAmountPriceWage> standardPositionById =
                IterableHelper.stream(measurementAmountPriceWagesRaw)
                        .filter(item -> ( item.getPositionType() == EPositionType.STANDARD ))
                        .filter(item -> null != item.getPositionId())
                        .collect(
                                ImmutableMap.toImmutableMap(
                                        item -> Triple.of(item.getMeasurementId(), item.getPositionId(), item.getPricePerUnit()),
                                        item -> item
                                )
                        );

        // loop change in quantity positions
        IterableHelper.stream(measurementAmountPriceWagesRaw).filter(item -> (item.getPositionType() == EPositionType.CHANGE_IN_QUANTITY))
                .forEach(item -> {

                    // The lookup uses the change row's reference position id in place of a
                    // position id, so a change row merges only into a standard row of the same
                    // measurement with the same unit price.
                    final Long measurementId = item.getMeasurementId();
                    final Long referencePositionId = item.getReferencePositionId();
                    final BigDecimal pricePerUnit = item.getPricePerUnit();

                    final Triple<Long, Long, BigDecimal> key = Triple.of(measurementId, referencePositionId, pricePerUnit);
                    final MeasurementAmountPriceWage measurementAmountPriceWage = standardPositionById.get(key);

                    // A change row whose standard row is not found keeps its values and stays in
                    // the result unchanged.
                    if(null != measurementAmountPriceWage) {
                        final BigDecimal leftProduct = MoreObjects.<BigDecimal>firstNonNull(item.getProduct(), BigDecimal.ZERO);
                        final BigDecimal leftPrice = MoreObjects.<BigDecimal>firstNonNull(item.getPrice(), BigDecimal.ZERO);
                        final BigDecimal leftSquadWage = MoreObjects.<BigDecimal>firstNonNull(item.getSquadWageAggregated(), BigDecimal.ZERO);
                        final BigDecimal leftCompanyWage = MoreObjects.<BigDecimal>firstNonNull(item.getCompanyWageAggregated(), BigDecimal.ZERO);
                        final BigDecimal leftMatSellingPrice = MoreObjects.<BigDecimal>firstNonNull(item.getMaterialSellingPriceAggregated(), BigDecimal.ZERO);

                        final BigDecimal rightProduct = MoreObjects.<BigDecimal>firstNonNull(measurementAmountPriceWage.getProduct(), BigDecimal.ZERO);
                        final BigDecimal rightPrice = MoreObjects.<BigDecimal>firstNonNull(measurementAmountPriceWage.getPrice(), BigDecimal.ZERO);
                        final BigDecimal rightSquadWage = MoreObjects.<BigDecimal>firstNonNull(measurementAmountPriceWage.getSquadWageAggregated(), BigDecimal.ZERO);
                        final BigDecimal rightCompanyWage = MoreObjects.<BigDecimal>firstNonNull(measurementAmountPriceWage.getCompanyWageAggregated(), BigDecimal.ZERO);
                        final BigDecimal rightMatSellingPrice = MoreObjects.<BigDecimal>firstNonNull(measurementAmountPriceWage.getMaterialSellingPriceAggregated(), BigDecimal.ZERO);

                        // Only the standard row receives the sum, for example product 10 + 2 = 12.
                        // The merged values of the change-in-quantity row are set to 0. External
                        // service selling price is not merged here.
                        measurementAmountPriceWage.setProduct(leftProduct.add(rightProduct));
                        measurementAmountPriceWage.setPrice(leftPrice.add(rightPrice));
                        measurementAmountPriceWage.setSquadWageAggregated(leftSquadWage.add(rightSquadWage));
                        measurementAmountPriceWage.setCompanyWageAggregated(leftCompanyWage.add(rightCompanyWage));
                        measurementAmountPriceWage.setMaterialSellingPriceAggregated(leftMatSellingPrice.add(rightMatSellingPrice));

                        // Zeroing the change row means the change is counted once wherever both
                        // rows are summed under one key.
                        item.setProduct(BigDecimal.ZERO);
                        item.setPrice(BigDecimal.ZERO);
                        item.setSquadWageAggregated(BigDecimal.ZERO);
                        item.setCompanyWageAggregated(BigDecimal.ZERO);
                        item.setMaterialSellingPriceAggregated(BigDecimal.ZERO);

                    } // missing reference position
                });

        // The same iterable is returned, with standard rows now holding the combined values and
        // matched change rows zeroed.
        return measurementAmountPriceWagesRaw;
    }


    /**
     * Merge change in quantity positions into their referenced standard positions
     *
     * @param stageAmountPriceWagesRaw
     */
    private @Nonnull Iterable<StageAmountPriceWage> mergeChangeInQuantityS(
            @NonNull final Iterable<StageAmountPriceWage> stageAmountPriceWagesRaw
    ) {

        // Standard rows are keyed by position id alone. A repeated id makes toImmutableMap throw
        // IllegalArgumentException.
        final Map<Long, StageAmountPriceWage> standardPositionById =
                IterableHelper.stream(stageAmountPriceWagesRaw)
                .filter(item -> ( item.getPositionType() == EPositionType.STANDARD ))
                .filter(item -> null != item.getPositionId())
                .collect(
                        ImmutableMap.toImmutableMap(
                                StageAmountPriceWage::getPositionId,
                                item -> item
                        )
                );

        // loop change in quantity positions

        IterableHelper.stream(stageAmountPriceWagesRaw).filter(item -> ( item.getPositionType() == EPositionType.CHANGE_IN_QUANTITY ))
                .forEach(item -> {
                    final Long referencePositionId = item.getReferencePositionId();
                    // Change rows are matched to a standard row only by the reference position id,
                    // with no check of measurement or unit price.
                    final StageAmountPriceWage stageAmountPriceWage = standardPositionById.get(referencePositionId);

                    if(null != stageAmountPriceWage) {

                        final BigDecimal leftOrderedAmount = MoreObjects.firstNonNull(item.getOrderedAmount(), BigDecimal.ZERO);
                        final BigDecimal leftPrice = MoreObjects.firstNonNull(item.getPrice(), BigDecimal.ZERO);
                        final BigDecimal leftSquadWage = MoreObjects.firstNonNull(item.getSquadWageAggregated(), BigDecimal.ZERO);
                        final BigDecimal leftCompanyWage = MoreObjects.firstNonNull(item.getCompanyWageAggregated(), BigDecimal.ZERO);
                        final BigDecimal leftMatSellingPrice = MoreObjects.<BigDecimal>firstNonNull(item.getMaterialSellingPriceAggregated(), BigDecimal.ZERO);

                        final BigDecimal rightOrderedAmount = MoreObjects.firstNonNull(stageAmountPriceWage.getOrderedAmount(), BigDecimal.ZERO);
                        final BigDecimal rightPrice = MoreObjects.firstNonNull(stageAmountPriceWage.getPrice(), BigDecimal.ZERO);
                        final BigDecimal rightSquadWage = MoreObjects.firstNonNull(stageAmountPriceWage.getSquadWageAggregated(), BigDecimal.ZERO);
                        final BigDecimal rightCompanyWage = MoreObjects.firstNonNull(stageAmountPriceWage.getCompanyWageAggregated(), BigDecimal.ZERO);
                        final BigDecimal rightMatSellingPrice = MoreObjects.<BigDecimal>firstNonNull(stageAmountPriceWage.getMaterialSellingPriceAggregated(), BigDecimal.ZERO);

                        // The standard row accumulates across change rows. For example, a standard
                        // amount of 10 with change A of 2 and change B of 3 ends at 15, while A
                        // holds 12 and B holds 15.
                        stageAmountPriceWage.setOrderedAmount(leftOrderedAmount.add(rightOrderedAmount));
                        stageAmountPriceWage.setPrice(leftPrice.add(rightPrice));
                        stageAmountPriceWage.setSquadWageAggregated(leftSquadWage.add(rightSquadWage));
                        stageAmountPriceWage.setCompanyWageAggregated(leftCompanyWage.add(rightCompanyWage));
                        stageAmountPriceWage.setMaterialSellingPriceAggregated(leftMatSellingPrice.add(rightMatSellingPrice));

                        // update child
                        item.setOrderedAmount(leftOrderedAmount.add(rightOrderedAmount));
                        // Unlike the measurement merge, the change row is not zeroed but receives
                        // the combined values too. The report totals therefore filter these rows
                        // out.
                        item.setPrice(leftPrice.add(rightPrice));
                        item.setSquadWageAggregated(leftSquadWage.add(rightSquadWage));
                        item.setCompanyWageAggregated(leftCompanyWage.add(rightCompanyWage));
                        item.setMaterialSellingPriceAggregated(leftMatSellingPrice.add(rightMatSellingPrice));

                    } // missing reference position
                });

        // Returns the iterable it received, now holding the updated rows.
        return stageAmountPriceWagesRaw;
    }

    /**
     * Keys a stage row by stage number, position id and addendum number, so position type and
     * surrogate number play no part. For example, stage "A100", position 42 and addendum 3 give
     * "A100_42_3", and a null part prints as "null".
     */
    private @Nonnull String keyById(
        @NonNull final StageAmountPriceWage item,
        final boolean mergePosition,
        final boolean mergeChangeInQuantityPosition
    ) {

        // Only without any merge option. Otherwise merged rows need the surrogate-number key,
        // because merged rows can have different position ids.
        if(!mergePosition && !mergeChangeInQuantityPosition) {
            final String stageNumber = item.getStageNumber();
            final Long addendumNumber = item.getAddendumNumber();
            final Long positionId = item.getPositionId();
            return String.format("%s_%s_%s", stageNumber, positionId, addendumNumber);
        } else {
            return this.keyBySPN(item, mergePosition, mergeChangeInQuantityPosition);
        }

    }

    /**
     * Builds the measurement key in the same format as the stage version, so a measurement row of
     * a position yields the same string as its stage row.
     */
    private @Nonnull String keyById(
            @NonNull final MeasurementAmountPriceWage item,
            final boolean mergePosition,
            final boolean mergeChangeInQuantityPosition
    ) {

        if(!mergePosition && !mergeChangeInQuantityPosition) {
            return String.format("%s_%s_%s", item.getStageNumber(), item.getPositionId(), item.getAddendumNumber());
        } else {
            return this.keyBySPN(item, mergePosition, mergeChangeInQuantityPosition);
        }

    }

    /**
     * Keys a stage row mainly by surrogate position number. The parts dropped under each merge
     * option let rows that should combine fall under one key.
     */
    private @Nonnull String keyBySPN(
        @NonNull final StageAmountPriceWage stageAmountPriceWage,
        final boolean mergePosition,
        final boolean mergeChangeInQuantityPosition
    ) {

        // build the key from a list of parts (null-safe via Objects::toString)

        final List<Function<StageAmountPriceWage, Object>> keyParts = Lists.newArrayList();


        // With mergePosition, stage number and addendum are dropped, so rows with the same
        // surrogate number from different stages and addenda share a key. A null addendum counts
        // as 0.
        if(!mergePosition) {
            keyParts.add(StageAmountPriceWage::getStageNumber);
            keyParts.add(item -> MoreObjects.firstNonNull(item.getAddendumNumber(), 0));
        }

        // Position type is kept only without any merge option. Leaving it out lets standard and
        // change-in-quantity rows with the same stage, addendum and surrogate number share a key.
        if(!mergeChangeInQuantityPosition && !mergePosition) {
            // positionType not needed here, if mergePosition is provided
            keyParts.add(StageAmountPriceWage::getPositionType);
        }

        // The surrogate number is always the last part, and a null becomes "null" through
        // Objects.toString.
        keyParts.add(StageAmountPriceWage::getSurrogatePositionNumber);

        // Reducing from an empty string puts an underscore before every part. For example,
        // mergePosition alone gives "_01.02", and mergeChangeInQuantity alone gives
        // "_A100_3_01.02".
        return
            keyParts.stream()
            .map(item -> item.apply(stageAmountPriceWage))
            .map(Objects::toString)
            .reduce("", (l, r) -> l + "_" + r);
    }

    /**
     * Mirrors the stage version part for part, which keeps stage and measurement keys equal for
     * the same position.
     */
    private @Nonnull String keyBySPN(
            @NonNull final MeasurementAmountPriceWage measurementAmountPriceWage,
            final boolean mergePosition,
            final boolean mergeChangeInQuantityPosition
    ) {

        // build the key from a list of parts (null-safe via Objects::toString)

        final List<Function<MeasurementAmountPriceWage, Object>> keyParts = Lists.newArrayList();


        if(!mergePosition) {
            keyParts.add(MeasurementAmountPriceWage::getStageNumber);
            keyParts.add(item -> MoreObjects.firstNonNull(item.getAddendumNumber(), 0));
        }

        if(!mergeChangeInQuantityPosition && !mergePosition) {
            // positionType not needed here, if mergePosition is provided
            keyParts.add(MeasurementAmountPriceWage::getPositionType);
        }

        keyParts.add(MeasurementAmountPriceWage::getSurrogatePositionNumber);

        return
                keyParts.stream()
                        .map(item -> item.apply(measurementAmountPriceWage))
                        .map(Objects::toString)
                        .reduce("", (l, r) -> l + "_" + r);
    }

    /**
     * Builds the same pair that sum builds from a measurement row, so a discount applies to the
     * measurements of its stage and addendum.
     */
    private @Nonnull Pair<String, Long> key(@NonNull final AddendumDiscount item) {
        return Pair.of(item.getStageNumber(), item.getAddendumNumber());
    }

    /**
     * Sums one attribute over the rows whose measurement state is in the given set. Each row's
     * value is discounted and rounded before it is added.
     */
    private @Nonnull BigDecimal sum(
            @NonNull final Iterable<MeasurementAmountPriceWage> amountPriceWages,
            @NonNull final Set<EMeasurementState> measurementStates,
            @NonNull final Function<MeasurementAmountPriceWage, BigDecimal> attributeFN,
            @NonNull final Map<Pair<String, Long>, BigDecimal> addendumDiscountsPerKey
    ) {

        return
            IterableHelper.stream(amountPriceWages)
            .filter(item -> measurementStates.contains(item.getMeasurementState()))
            .map(amountPriceWage -> {
                final String stageNumber = amountPriceWage.getStageNumber();
                final Long addendumNumber = amountPriceWage.getAddendumNumber();

                final Pair<String, Long> discountKey = Pair.of(stageNumber, addendumNumber);

                // Rows whose stage and addendum have no discount entry get 0 percent, as does
                // every row when an empty map is passed.
                final BigDecimal discount = addendumDiscountsPerKey.getOrDefault(discountKey, BigDecimal.ZERO);
                final BigDecimal valueWithoutDiscount = MoreObjects.<BigDecimal>firstNonNull(attributeFN.apply(amountPriceWage), BigDecimal.ZERO);

                // Rounding to two decimals happens per row, so the total can differ by cents from
                // rounding the unrounded sum once.
                final BigDecimal valueWithDiscount = discount(valueWithoutDiscount, discount);
                return valueWithDiscount;
            })
            .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * The percentage is divided by 100 at four decimals with HALF_UP. For example, 12.345 gives
     * 0.1235 and a factor of 0.8765, so 100 becomes 87.65. A negative percentage would raise the
     * value.
     */
    private static @Nonnull BigDecimal discount(final BigDecimal valueWithoutDiscount, final BigDecimal discount) {
        final BigDecimal factor = BigDecimal.ONE.subtract(
                discount.divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_UP)
        );
        return valueWithoutDiscount.multiply(factor).setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Adds every value of the multimap, skipping nulls, so an empty multimap gives 0. The sum is
     * handed to the setter and also returned.
     */
    private @Nonnull BigDecimal apply(@NonNull final Multimap<String, BigDecimal> values, @NonNull final Consumer<BigDecimal> sumConsumer) {
        final BigDecimal sum =
                values
                .values()
                .stream()
                .filter(Objects::nonNull)
                .reduce(BigDecimal.ZERO, BigDecimal::add);

        sumConsumer.accept(sum);

        return sum;
    }

    /**
     * Maps each row to one attribute and adds the non-null results, with 0 when there are no rows.
     */
    private @Nonnull BigDecimal apply(
            @NonNull final Iterable<StageAmountPriceWage> amountPriceWages,
            @NonNull final Function<StageAmountPriceWage, BigDecimal> fn,
            @NonNull final Consumer<BigDecimal> sumConsumer
    ) {

        final BigDecimal sum =
            IterableHelper.stream(amountPriceWages)
            .map(fn)
            .filter(Objects::nonNull)
            .reduce(BigDecimal.ZERO, BigDecimal::add);

        sumConsumer.accept(sum);

        return sum;
    }

    /**
     * The ratio is taken at five decimals with HALF_UP, then multiplied by 100 and rounded to two.
     * For example, 20 of 30 gives 0.66667, then 66.667, then 66.67. When BigDecimalHelper.anyZero
     * is true for either value, the result is 0 without dividing.
     */
    private static @Nonnull BigDecimal fulfilmentDegree(@NonNull final BigDecimal quotationAmount, @NonNull final BigDecimal measurementAmountReference) {
        return
            BigDecimal.valueOf(100)
            .multiply(
                BigDecimalHelper.anyZero(measurementAmountReference, quotationAmount)
                ? BigDecimal.ZERO
                : measurementAmountReference.divide(quotationAmount, 5, RoundingMode.HALF_UP)
            )
            .setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * For example, 2.5 × 19.99 = 49.975, which rounds to 49.98. The result is 0 when
     * BigDecimalHelper.anyZero is true for either value.
     */
    private static @Nonnull BigDecimal valueInMeasurement(
            @NonNull final BigDecimal pricePerUnit,
            @NonNull final BigDecimal measurementAmountReference
    ) {
        return
                BigDecimalHelper.anyZero(measurementAmountReference, pricePerUnit)
                        ? BigDecimal.ZERO
                        : measurementAmountReference.multiply(pricePerUnit).setScale(2, RoundingMode.HALF_UP);
    }

    // constructor

    public DataAggregationService(
            final MeasurementHandler measurementHandler,
            final UserHandler userHandler,
            final StageHandler stageHandler) {
        // Spring passes the three handlers through this sole constructor, and the service reads
        // them only, without reassigning them.
        this.measurementHandler = measurementHandler;
        this.userHandler = userHandler;
        this.stageHandler = stageHandler;
    }

    /**
     * Orders stage rows for the output: by trimmed surrogate number ignoring case, then by
     * addendum number, then by sequence number, with nulls treated as "" or 0.
     */
    private static class AmountPriceWageComparator implements Comparator<StageAmountPriceWage> {
        @Override
        public int compare(@NonNull final StageAmountPriceWage left, @NonNull final StageAmountPriceWage right) {
            String spnLeft = StringUtils.trimToEmpty(left.getSurrogatePositionNumber());
            String spnRight = StringUtils.trimToEmpty(right.getSurrogatePositionNumber());
            // The comparison is textual, not numeric, so "01.10" sorts before "01.2" because the
            // character '1' precedes '2'.
            int i = StringUtils.compareIgnoreCase(spnLeft, spnRight);

            if(i != 0) {
                return i;
            }

            // Ties on surrogate number are broken by addendum number, so the original position
            // comes before its addenda when the original has none or 0.
            long addendumNumberLeft = MoreObjects.<Long>firstNonNull(left.getAddendumNumber(), 0L);
            long addendumNumberRight = MoreObjects.<Long>firstNonNull(right.getAddendumNumber(), 0L);

            i = Longs.compare(addendumNumberLeft, addendumNumberRight);

            if(i != 0) {
                return i;
            }

            // The last tie-breaker. Rows equal on all three parts compare as 0, and sortedCopyOf
            // keeps their input order because its sort is stable.
            final Integer leftSN = MoreObjects.<Integer>firstNonNull(left.getSequenceNumberQuotationStandard(), 0);
            final Integer rightSN = MoreObjects.<Integer>firstNonNull(right.getSequenceNumberQuotationStandard(), 0);

            i = Ints.compare(leftSN, rightSN);

            return i;
        }

        /**
         * Returns a new comparator on each call. It has no fields, so instances are
         * interchangeable.
         */
        public static AmountPriceWageComparator of() {
            return new AmountPriceWageComparator();
        }
    }

}
