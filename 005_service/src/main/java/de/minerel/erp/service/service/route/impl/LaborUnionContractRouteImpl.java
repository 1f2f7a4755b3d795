/*
 * Serves labor union contracts, their wage groups and the groups' wage rates, both for reading and
 * for creating or updating. Reads load an entity through a handler, sometimes filter its children
 * by a reference date, and map the result to a response object. Writes load the target entity or
 * create a new contract, turn the request items into update buckets after checking that every
 * referenced id exists, and let the mapper merge the buckets into the entity. The entity is then
 * saved through the handler, and the saved result is mapped back. Rate buckets get chained
 * validity periods, so each rate ends the day before the next newer rate begins. Wage-group merges
 * pass each group to a shared callback that merges that group's rates the same way.
 */
package de.minerel.erp.service.service.route.impl;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import de.minerel.erp.common.request.contract.LaborUnionContractUpdateRequest;
import de.minerel.erp.common.request.contract.LaborUnionWageGroupModificationItem;
import de.minerel.erp.common.request.contract.LaborUnionWageGroupRateModificationItem;
import de.minerel.erp.common.request.contract.LaborUnionWageGroupRateUpdateItem;
import de.minerel.erp.common.request.contract.LaborUnionWageGroupRatesUpdateRequest;
import de.minerel.erp.common.request.contract.LaborUnionWageGroupUpdateItem;
import de.minerel.erp.common.request.contract.LaborUnionWageGroupsUpdateRequest;
import de.minerel.erp.common.response.contract.LaborUnionContractCommon;
import de.minerel.erp.common.response.contract.LaborUnionContractPageCommon;
import de.minerel.erp.common.response.contract.LaborUnionWageGroupListCommon;
import de.minerel.erp.common.response.contract.LaborUnionWageGroupRateCommon;
import de.minerel.erp.common.response.contract.LaborUnionWageGroupRateListCommon;
import de.minerel.erp.service.configuration.ApplicationConfig;
import de.minerel.erp.service.helper.EmployeeHelper;
import de.minerel.erp.service.model.exception.response.ResourceNotFoundException;
import de.minerel.erp.service.model.internal.MergedBucket;
import de.minerel.erp.service.model.internal.contract.LaborUnionContractUpdateBucket;
import de.minerel.erp.service.model.internal.contract.LaborUnionWageGroupRateUpdateBucket;
import de.minerel.erp.service.model.internal.contract.LaborUnionWageGroupRatesUpdateBucket;
import de.minerel.erp.service.model.internal.contract.LaborUnionWageGroupsUpdateBucket;
import de.minerel.erp.service.model.internal.fieldname.EField;
import de.minerel.erp.service.model.internal.fieldname.FieldNamesFactory;
import de.minerel.erp.service.model.jpa.employee.contract.LaborUnionContract;
import de.minerel.erp.service.model.jpa.employee.contract.LaborUnionWageGroup;
import de.minerel.erp.service.model.jpa.employee.contract.LaborUnionWageGroupRate;
import de.minerel.erp.service.model.jpa.generic.EFederalState;
import de.minerel.erp.service.service.handler.EntityFactory;
import de.minerel.erp.service.service.handler.LaborUnionContractHandler;
import de.minerel.erp.service.service.handler.LaborUnionWageGroupHandler;
import de.minerel.erp.service.service.handler.LaborUnionWageGroupRateHandler;
import de.minerel.erp.service.service.mapper.BaseMapper;
import de.minerel.erp.service.service.mapper.LaborUnionContractMapper;
import de.minerel.erp.service.service.mapper.LaborUnionWageGroupMapper;
import de.minerel.erp.service.service.route.LaborUnionContractRoute;
import de.minerel.erp.service.service.security.AuthenticationHelper;

import java.time.LocalDate;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import javax.annotation.Nonnull;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;

import static com.google.common.base.MoreObjects.firstNonNull;
import static com.google.common.collect.ImmutableList.sortedCopyOf;
import static com.google.common.collect.ImmutableSet.toImmutableSet;
import static com.google.common.collect.Streams.stream;
import static de.lanneria.common.helper.DateTimeHelper.toIsoDate;
import static de.minerel.erp.service.model.internal.fieldname.FieldNamesFactory.simpleFieldName;
import static java.time.temporal.ChronoUnit.DAYS;
import static java.util.stream.Collectors.toMap;

@Service
@Log4j2
@RequiredArgsConstructor
public class LaborUnionContractRouteImpl implements LaborUnionContractRoute {

    /**
     * Builds the "not found" message from missing ids, for example ids 7 and 9 become "7,9"; any
     * null elements are dropped rather than printed.
     */
    public static final Joiner            ID_JOINER     = Joiner.on(",").skipNulls();
    /**
     * Accepts every element, so a mapper given this predicate keeps all items and applies no date
     * filter.
     */
    public static final Predicate<LaborUnionWageGroupRate> NO_FILTER     = u -> true;
    @NonNull
    public static final BiConsumer<LaborUnionWageGroupRate, LaborUnionWageGroupRateUpdateItem> NOOP_UI = (u, i) -> {
    };
    /**
     * Passed as the last argument of BaseMapper.merge in the rate-merging callback, so that merge
     * runs no extra per-rate step.
     */
    @NonNull
    public static final BiConsumer<LaborUnionWageGroupRate, LaborUnionWageGroupRateUpdateBucket> NOOP_UB = (u, i) -> {
    };
    /**
     * Supplies the default end date that the newest wage group rate receives as its open end.
     */
    private final       ApplicationConfig                                            applicationConfig;
    private final       AuthenticationHelper                                         authenticationHelper;
    /**
     * Creates the new contract in create and new rate entities during the rate merge.
     */
    private final       EntityFactory                                                entityFactory;
    /**
     * Loads and saves contracts; wage groups and rates have their own handlers below.
     */
    private final       LaborUnionContractHandler                                    handler;
    private final       LaborUnionContractMapper                                     mapper;
    private final       LaborUnionWageGroupHandler                                   laborUnionWageGroupHandler;
    private final       LaborUnionWageGroupRateHandler                               laborUnionWageGroupRateHandler;
    private final       LaborUnionWageGroupMapper laborUnionWageGroupMapper;

    /**
     * @param page
     * @param size
     * @return a page of all existing contracts
     */
    @Nonnull
    @Override
    public LaborUnionContractPageCommon page(final int page, final int size) {
        // Spring Data's PageRequest.of counts pages from zero and throws IllegalArgumentException
        // for a negative page or a size below one.
        Page<LaborUnionContract> laborUnionContractPage = handler.page(PageRequest.of(page, size));
        return mapper.map(laborUnionContractPage);
    }

    /**
     * @param id
     * @return an existing LaborUnionContract identified by its unique id
     */
    @Nonnull
    @Override
    public LaborUnionContractCommon byId(final long id) {
        LaborUnionContract laborUnionContract = handler.byIdFailing(id);
        return mapper.map(laborUnionContract);
    }

    @Nonnull
    @Override
    public LaborUnionWageGroupListCommon wageGroupsByContractId(final long id) {
        LaborUnionContract laborUnionContract = handler.byIdFailing(id);
        // A contract whose wage-group set is null is treated as having no groups, so the mapper
        // gets an empty set.
        Set<LaborUnionWageGroup> wageGroups = firstNonNull(laborUnionContract.getWageGroups(), ImmutableSet.of());
        return laborUnionWageGroupMapper.map(wageGroups, NO_FILTER);
    }

    @Nonnull
    @Override
    public LaborUnionWageGroupListCommon update(final long id, @NonNull final LaborUnionWageGroupsUpdateRequest updateRequest) {
        LaborUnionContract laborUnionContract = handler.byIdFailing(id);

        // A request with null items is treated as an empty item list.
        Iterable<LaborUnionWageGroupUpdateItem> wageGroupUpdateItems = firstNonNull(updateRequest.getItems(), ImmutableList.of());

        // Throws ResourceNotFoundException before anything is merged if any item names an unknown
        // wage group id.
        LaborUnionWageGroupsUpdateBucket laborUnionWageGroupsUpdateBucket = wageGroupsBucket(laborUnionContract, wageGroupUpdateItems);
        // The rate callback lets the merge also handle each wage group's nested rate items, not
        // just the group fields.
        mapper.mergeWageGroups(
                laborUnionWageGroupsUpdateBucket,
                mergeLaborUnionWageGroupRatesBiConsumer()
        );
        // The response is built from the entity the handler returns, so it shows the saved state
        // rather than the in-memory merge input.
        LaborUnionContract laborUnionContractUpdated = handler.update(laborUnionContract);
        return laborUnionWageGroupMapper.map(laborUnionContractUpdated.getWageGroups(), NO_FILTER);
    }

    @Nonnull
    private BiConsumer<LaborUnionWageGroup, LaborUnionWageGroupUpdateItem> mergeLaborUnionWageGroupRatesBiConsumer() {
        // The mapper calls this once for each wage group it merges, together with that group's
        // update item; create, contract update and wage-group update all share it.
        return (laborUnionWageGroup, laborUnionWageGroupUpdateItem) -> {
            // A group item without rates is treated as an empty rate list.
            List<LaborUnionWageGroupRateUpdateItem> wageGroupRates = firstNonNull(laborUnionWageGroupUpdateItem.getWageGroupRates(), ImmutableList.of());
            // Checks the rate ids and gives each rate its chained validity period before merging,
            // exactly as the stand-alone rate update does.
            LaborUnionWageGroupRatesUpdateBucket laborUnionWageGroupRatesUpdateBucket = wageGroupRatesUpdateBucket(
                    laborUnionWageGroup,
                    wageGroupRates
            );
            // Merges the group's current rates with the rate buckets. It receives the rate getter
            // and setter, the id accessors of both bucket and entity, the factory for new rates,
            // the per-rate merge, the back-reference setter, the current user name supplier and a
            // no-op hook.
            MergedBucket<LaborUnionWageGroupRate> mergedBucketWageGroupRate = BaseMapper.merge(
                    laborUnionWageGroup,
                    LaborUnionWageGroup::getWageGroupRates,
                    laborUnionWageGroup::setWageGroupRates,
                    laborUnionWageGroupRatesUpdateBucket.getLaborUnionWageGroupRateUpdateBuckets(),
                    LaborUnionWageGroupRateUpdateBucket::getId,
                    LaborUnionWageGroupRate::getId,
                    entityFactory::laborUnionWageGroupRate,
                    mapper::mergeWageGroupRateUB,
                    LaborUnionWageGroupRate::setLaborUnionWageGroup,
                    authenticationHelper::currentUserName,
                    NOOP_UB
            );
            MergedBucket.printMergeBucket(laborUnionWageGroup, LaborUnionWageGroupRate.class, mergedBucketWageGroupRate);
        };
    }

    @Nonnull
    @Override
    public LaborUnionWageGroupListCommon wageGroupsByContractIdAndReferenceDate(final long id, @NonNull final LocalDate referenceDate) {
        LaborUnionContract laborUnionContract = handler.byIdFailing(id);
        Set<LaborUnionWageGroup> wageGroups = firstNonNull(laborUnionContract.getWageGroups(), ImmutableSet.of());
        // Both bounds are inclusive: a group valid from the 1st to the 31st of a month is kept for
        // reference dates on the 1st and on the 31st. Each group needs both dates, because
        // LocalDate.compareTo throws NullPointerException on null.
        return laborUnionWageGroupMapper.map(
                wageGroups, item -> referenceDate.compareTo(item.getValidBegin()) >= 0 && referenceDate.compareTo(item.getValidEnd()) <= 0
        );
    }

    @Nonnull
    @Override
    public LaborUnionWageGroupRateListCommon wageGroupRatesByWageGroupId(final long wageGroupId) {
        LaborUnionWageGroup laborUnionWageGroup = laborUnionWageGroupHandler.byIdFailing(wageGroupId);
        Set<LaborUnionWageGroupRate> wageGroupRates = laborUnionWageGroup.getWageGroupRates();
        return laborUnionWageGroupMapper.mapWageGroupRates(wageGroupRates, NO_FILTER);
    }

    @Nonnull
    @Override
    public LaborUnionWageGroupRateListCommon update(final long id, @NonNull final LaborUnionWageGroupRatesUpdateRequest updateRequest) {
        // Updates the rates of one wage group directly, without going through its contract.
        LaborUnionWageGroup laborUnionWageGroup = laborUnionWageGroupHandler.byIdFailing(id);
        Iterable<LaborUnionWageGroupRateUpdateItem> laborUnionWageGroupRateUpdateItems =
                firstNonNull(
                        updateRequest.getItems(),
                        ImmutableList.of()
                );
        // Throws ResourceNotFoundException before any change if an item refers to a rate id that
        // does not exist.
        LaborUnionWageGroupRatesUpdateBucket wageGroupRatesUpdateBucket = wageGroupRatesUpdateBucket(
                laborUnionWageGroup, laborUnionWageGroupRateUpdateItems
        );
        // Unlike the contract and wage-group merges, no nested callback is needed here, because
        // rates are the lowest level.
        mapper.mergeWageGroupRates(wageGroupRatesUpdateBucket);
        // The wage group, not the contract, is saved here, and the response is mapped from the
        // returned group.
        LaborUnionWageGroup laborUnionWageGroupUpdated = laborUnionWageGroupHandler.update(laborUnionWageGroup);
        return laborUnionWageGroupMapper.mapWageGroupRates(laborUnionWageGroupUpdated.getWageGroupRates(), NO_FILTER);
    }

    @Nonnull
    private LaborUnionWageGroupRatesUpdateBucket wageGroupRatesUpdateBucket(
            @NonNull final LaborUnionWageGroup laborUnionWageGroup,
            @NonNull final Iterable<LaborUnionWageGroupRateUpdateItem> laborUnionWageGroupRateUpdateItems) {

        // Only items that carry an id refer to existing rates; items without an id become new
        // rates. Duplicate ids collapse, so ids 3, null, 3 and 5 give {3, 5}.
        ImmutableSet<Long> requiredLaborUnionWageGroupRateIds =
                stream(laborUnionWageGroupRateUpdateItems)
                        .map(LaborUnionWageGroupRateModificationItem::getId)
                        .filter(Objects::nonNull)
                        .collect(toImmutableSet());
        // All referenced rates are loaded in one call instead of one lookup per item.
        Iterable<LaborUnionWageGroupRate> laborUnionWageGroupRatesForIds =
                laborUnionWageGroupRateHandler.allByIds(requiredLaborUnionWageGroupRateIds);
        // Collectors.toMap throws IllegalStateException if the loaded rates contain the same id
        // twice.
        Map<Long, LaborUnionWageGroupRate> laborUnionWageGroupRatesExistingById =
                stream(laborUnionWageGroupRatesForIds)
                        .collect(
                                toMap(
                                        LaborUnionWageGroupRate::getId,
                                        item -> item
                                )
                        );

        Set<Long> laborUnionWageGroupRateIdsExisting = laborUnionWageGroupRatesExistingById.keySet();

        // Sets.difference gives the required ids that were not loaded. For example, required {3,
        // 5} and loaded {3} give missing {5}, and the message is "5".
        Set<Long> laborUnionWageGroupRateIdsMissing = Sets.difference(requiredLaborUnionWageGroupRateIds, laborUnionWageGroupRateIdsExisting);
        if (!laborUnionWageGroupRateIdsMissing.isEmpty()) {
            String idsMissingMsg = ID_JOINER.join(laborUnionWageGroupRateIdsMissing);
            throw ResourceNotFoundException.of(
                    LaborUnionWageGroupRate.class.getSimpleName(),
                    simpleFieldName(EField.ID),
                    idsMissingMsg
            );
        }

        // newest first, so each rate ends the day before the next newer one begins
        ImmutableList<LaborUnionWageGroupRateUpdateItem> sortedUpdateItem =
                sortedCopyOf(
                        (l, r) ->
                                Comparator.<LocalDate>reverseOrder()
                                        .compare(l.getValidBegin(), r.getValidBegin()),
                        laborUnionWageGroupRateUpdateItems
                );
        // Every item in the request gets one bucket, with or without an id, in newest-first order.
        ImmutableList.Builder<LaborUnionWageGroupRateUpdateBucket> updateBucketsBuilder = ImmutableList.builder();
        // The newest rate has no newer successor, so it ends on the configured default end date.
        LocalDate currentEnd = applicationConfig.getDefaultEndDate();
        // With items beginning on the 1st and on the 15th of a month, the 15th is handled first
        // and ends on the default end date. currentEnd then becomes the 14th, which is the end of
        // the rate beginning on the 1st. Every item must have a begin date, or the sort above
        // throws NullPointerException.
        for(final LaborUnionWageGroupRateUpdateItem updateItem : sortedUpdateItem) {
            // Stays null for new rates; the bucket carries it so the merge can tell new rates from
            // existing ones.
            Long id = updateItem.getId();
            LocalDate validBegin = updateItem.getValidBegin();
            // Any end date sent in the item is not used; the end always comes from the chain.
            LocalDate validEnd = currentEnd;
            updateBucketsBuilder.add(
                    LaborUnionWageGroupRateUpdateBucket.of(
                            id,
                            laborUnionWageGroup,
                            validBegin,
                            validEnd,
                            updateItem
                    )
            );
            // Moves the cut-off one day before this rate's begin, so the next older rate does not
            // overlap it.
            currentEnd = validBegin.minus(1, DAYS);
        }
        ImmutableList<LaborUnionWageGroupRateUpdateBucket> updateBuckets = updateBucketsBuilder.build();
        // Wraps the ordered buckets together with their owning wage group for the mappers.
        return LaborUnionWageGroupRatesUpdateBucket.of(laborUnionWageGroup, updateBuckets);
    }

    @Nonnull
    @Override
    public LaborUnionWageGroupRateCommon wageGroupRatesByWageGroupIdAndReferenceDate(
            final long wageGroupId,
            @NonNull final LocalDate referenceDate
    ) {
        LaborUnionWageGroup laborUnionWageGroup = laborUnionWageGroupHandler.byIdFailing(wageGroupId);
        Set<LaborUnionWageGroupRate> wageGroupRates = laborUnionWageGroup.getWageGroupRates();
        Optional<LaborUnionWageGroupRate> laborUnionWageGroupRateCandidate =
                EmployeeHelper.currentWageGroupRateNotFailing(wageGroupRates, referenceDate);
        if(laborUnionWageGroupRateCandidate.isPresent()) {
            LaborUnionWageGroupRate laborUnionWageGroupRate = laborUnionWageGroupRateCandidate.get();
            return laborUnionWageGroupMapper.mapWageGroupRate(laborUnionWageGroupRate);
        } else {
            // The error names the reference-date parameter and shows the date in ISO form, for
            // example "2024-03-01".
            throw ResourceNotFoundException.of(
                    LaborUnionWageGroupRate.class.getSimpleName(),
                    FieldNamesFactory.simpleFieldName(EField.PARAM_WAGE_GROUP_RATE__REFERENCE_DATE),
                    toIsoDate(referenceDate)
            );
        }
    }

    /**
     * @param laborUnionContractUpdateRequest
     * @return a newly created LaborUnionContract
     */
    @Nonnull
    @Override
    public LaborUnionContractCommon create(@NonNull final LaborUnionContractUpdateRequest laborUnionContractUpdateRequest) {
        // A new contract goes through the same merge and save path as an update, starting from an
        // entity made by the factory.
        LaborUnionContract laborUnionContract = entityFactory.laborUnionContract();
        return mergeAndPersist(laborUnionContractUpdateRequest, laborUnionContract);
    }

    /**
     * @param id
     * @param laborUnionContractUpdateRequest
     * @return an updated LaborUnionContract
     */
    @Nonnull
    @Override
    public LaborUnionContractCommon update(
            final long id,
            @NonNull final LaborUnionContractUpdateRequest laborUnionContractUpdateRequest
    ) {
        // Unlike create, the contract must already exist before its fields and wage groups are
        // merged.
        LaborUnionContract laborUnionContract = handler.byIdFailing(id);
        return mergeAndPersist(laborUnionContractUpdateRequest, laborUnionContract);
    }

    @Nonnull
    private LaborUnionContractCommon mergeAndPersist(
            @NonNull final LaborUnionContractUpdateRequest laborUnionContractUpdateRequest,
            @NonNull final LaborUnionContract laborUnionContract
    ) {
        // Builds and checks the whole bucket, including nested wage group ids, before the entity
        // is changed.
        LaborUnionContractUpdateBucket bucket = bucket(laborUnionContract, laborUnionContractUpdateRequest);
        // The rate callback also merges the rate items nested in each wage group of the contract
        // request.
        LaborUnionContract laborUnionContractMerged = mapper.merge(
                bucket,
                mergeLaborUnionWageGroupRatesBiConsumer()
        );
        // Only the merged contract is saved here; the nested groups and rates are changed through
        // it.
        LaborUnionContract laborUnionContractUpdated = handler.update(laborUnionContractMerged);
        return mapper.map(laborUnionContractUpdated);
    }

    @Nonnull
    private LaborUnionContractUpdateBucket bucket(
            @NonNull final LaborUnionContract laborUnionContract,
            @NonNull final LaborUnionContractUpdateRequest laborUnionContractUpdateRequest
    ) {
        String federalStateCandidate = laborUnionContractUpdateRequest.getFederalState();
        // The federal state text from the request is resolved before any wage group ids are
        // loaded.
        EFederalState federalState = EFederalState.lookupFailing(federalStateCandidate);

        // A request without wage groups is treated as an empty list.
        List<LaborUnionWageGroupUpdateItem> wageGroups = firstNonNull(laborUnionContractUpdateRequest.getWageGroups(), ImmutableList.of());

        LaborUnionWageGroupsUpdateBucket wageGroupsUpdateBucket = wageGroupsBucket(laborUnionContract, wageGroups);
        return LaborUnionContractUpdateBucket.of(
                laborUnionContractUpdateRequest,
                laborUnionContract,
                federalState,
                wageGroupsUpdateBucket
        );
    }

    @Nonnull
    private LaborUnionWageGroupsUpdateBucket wageGroupsBucket(
            @NonNull final LaborUnionContract laborUnionContract,
            @NonNull final Iterable<LaborUnionWageGroupUpdateItem> wageGroupUpdateItems) {

        // Collects ids the same way as for rates: null ids mean new wage groups, and duplicates
        // collapse into one.
        ImmutableSet<Long> requiredLaborUnionWageGroupIds =
                stream(wageGroupUpdateItems)
                        .map(LaborUnionWageGroupModificationItem::getId)
                        .filter(Objects::nonNull)
                        .collect(toImmutableSet());
        Iterable<LaborUnionWageGroup> laborUnionWageGroupsForIds =
                laborUnionWageGroupHandler.allByIds(requiredLaborUnionWageGroupIds);
        // Collectors.toMap throws IllegalStateException if two loaded wage groups share an id.
        Map<Long, LaborUnionWageGroup> laborUnionWageGroupsExistingById =
                stream(laborUnionWageGroupsForIds)
                        .collect(
                                toMap(
                                        LaborUnionWageGroup::getId,
                                        item -> item
                                )
                        );

        Set<Long> laborUnionWageGroupIdsExisting = laborUnionWageGroupsExistingById.keySet();

        // The ids asked for that were not loaded; any such id stops the whole request with
        // ResourceNotFoundException.
        Set<Long> laborUnionWageGroupIdsMissing = Sets.difference(requiredLaborUnionWageGroupIds, laborUnionWageGroupIdsExisting);
        if (!laborUnionWageGroupIdsMissing.isEmpty()) {
            String idsMissingMsg = ID_JOINER.join(laborUnionWageGroupIdsMissing);
            throw ResourceNotFoundException.of(
                    LaborUnionWageGroup.class.getSimpleName(),
                    simpleFieldName(EField.ID),
                    idsMissingMsg
            );
        }

        // The loaded groups are passed as returned by the handler, together with every item, so
        // the bucket holds both existing entities and items for new groups.
        return LaborUnionWageGroupsUpdateBucket.of(laborUnionContract, laborUnionWageGroupsForIds, wageGroupUpdateItems);
    }
}
