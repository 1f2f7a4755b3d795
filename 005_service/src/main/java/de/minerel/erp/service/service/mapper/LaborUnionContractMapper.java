/*
 * Maps labor union contracts between JPA entities and response objects, and merges update requests
 * back into those entities. Read mapping goes contract → wage groups → rates: wage groups and
 * their rates are handed to LaborUnionWageGroupMapper. Writing runs merge, then mergeWageGroups
 * for the contract's groups. A caller-supplied callback receives each group with its update item,
 * and mergeWageGroupRates does the same for one group's rates through BaseMapper.merge. Both merge
 * paths pass the current user name supplier from AuthenticationHelper and entity constructors from
 * EntityFactory into BaseMapper.merge.
 */
package de.minerel.erp.service.service.mapper;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableSet;

import de.minerel.erp.common.request.contract.LaborUnionContractUpdateRequest;
import de.minerel.erp.common.request.contract.LaborUnionWageGroupModificationItem;
import de.minerel.erp.common.request.contract.LaborUnionWageGroupRateUpdateItem;
import de.minerel.erp.common.request.contract.LaborUnionWageGroupUpdateItem;
import de.minerel.erp.common.response.contract.LaborUnionContractCommon;
import de.minerel.erp.common.response.contract.LaborUnionContractPageCommon;
import de.minerel.erp.common.response.contract.LaborUnionWageGroupListCommon;
import de.minerel.erp.service.model.internal.MergedBucket;
import de.minerel.erp.service.model.internal.contract.LaborUnionContractUpdateBucket;
import de.minerel.erp.service.model.internal.contract.LaborUnionWageGroupRateUpdateBucket;
import de.minerel.erp.service.model.internal.contract.LaborUnionWageGroupRatesUpdateBucket;
import de.minerel.erp.service.model.internal.contract.LaborUnionWageGroupsUpdateBucket;
import de.minerel.erp.service.model.jpa.employee.contract.LaborUnionContract;
import de.minerel.erp.service.model.jpa.employee.contract.LaborUnionWageGroup;
import de.minerel.erp.service.model.jpa.employee.contract.LaborUnionWageGroupRate;
import de.minerel.erp.service.model.jpa.generic.EFederalState;
import de.minerel.erp.service.service.handler.EntityFactory;
import de.minerel.erp.service.service.security.AuthenticationHelper;

import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import javax.annotation.Nonnull;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.data.domain.Page;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class LaborUnionContractMapper {

    private static final Logger log = LogManager.getLogger(LaborUnionContractMapper.class);

    @NonNull
    public static final BiConsumer<LaborUnionWageGroupRate, LaborUnionWageGroupRateUpdateItem> NOOP_UI = (t, v) -> {};

    /**
     * Ignores both arguments; mergeWageGroupRates passes it as the child callback, so merging a
     * rate starts no further step.
     */
    @NonNull
    public static final BiConsumer<LaborUnionWageGroupRate, LaborUnionWageGroupRateUpdateBucket> NOOP_UB = (t, v) -> {};

    /**
     * Accepts every rate, so a contract mapped through map(LaborUnionContract) lists all rates of
     * all its wage groups.
     */
    @NonNull
    public static final Predicate<LaborUnionWageGroupRate> NO_FILTER = laborUnionWageGroupRate -> true;

    private final AuthenticationHelper authenticationHelper;

    private final EntityFactory entityFactory;

    private final LaborUnionWageGroupMapper laborUnionWageGroupMapper;

    /**
     * Builds the response by letting BaseMapper.map fill the shared fields first, then copying the
     * contract's own fields and nesting the mapped wage groups.
     */
    @Nonnull
    public LaborUnionContractCommon map(@NonNull final LaborUnionContract item) {

        final var common = new LaborUnionContractCommon();

        BaseMapper.map(item, common);

        //<editor-fold desc="Set other stuff...">
        common.setId(item.getId());
        common.setReferenceId(item.getReferenceId());
        common.setName(item.getName());
        common.setDescription(item.getDescription());
        common.setFlagBadWeatherLogging(item.getFlagBadWeatherLogging());
        common.setName(item.getName());

        // A contract with no federal state is reported as EFederalState.ALL, so the response
        // always carries the name of an enum constant, never null.
        final var federalState = MoreObjects.firstNonNull(item.getFederalState(), EFederalState.ALL);
        final var federalStateString = federalState.name();

        common.setFederalState(federalStateString);
        //</editor-fold>

        //<editor-fold desc="Create LaborUnionWageGroupListCommon">
        final Set<LaborUnionWageGroup> wageGroups = MoreObjects.firstNonNull(item.getWageGroups(), ImmutableSet.of());
        // The line above turns a null group set into an empty set, so an entity without groups
        // still maps to a list of size zero.
        final LaborUnionWageGroupListCommon wageGroupListCommon = this.laborUnionWageGroupMapper.map(wageGroups, NO_FILTER);
        common.setWageGroups(wageGroupListCommon);
        //</editor-fold>

        return common;
    }

    @Nonnull
    public LaborUnionContractPageCommon map(@NonNull final Page<LaborUnionContract> page) {

        // Each page element is mapped with map(LaborUnionContract). The lambda gets totalElements
        // before totalPages but hands them to the constructor as totalPages, totalElements, so
        // keep that order matched to the constructor.
        return BaseMapper.map(
                page,
                this::map,
                (pageNumber, pageSize, totalElements, totalPages, items) -> new LaborUnionContractPageCommon(pageNumber,
                        pageSize, totalPages, totalElements, items)
        );
    }

    /**
     * Writes the request's scalar fields onto the bucket's entity, then merges the wage groups
     * from the bucket's nested groups bucket; the returned entity is the same instance the bucket
     * holds.
     */
    @Nonnull
    public LaborUnionContract merge(
            @NonNull final LaborUnionContractUpdateBucket bucket,
            @NonNull final BiConsumer<LaborUnionWageGroup, LaborUnionWageGroupUpdateItem> mergeLaborUnionWageGroupRatesBiConsumer
    ) {

        final LaborUnionContract entity = bucket.getEntity();
        final LaborUnionContractUpdateRequest request = bucket.getRequest();
        final EFederalState federalState = bucket.getFederalState();

        // trimToEmpty turns a null name into "" and strips surrounding blanks, so "  Bau " is
        // stored as "Bau"; the description below follows the same rule.
        final String name = StringUtils.trimToEmpty(request.getName());
        entity.setName(name);

        final String description = StringUtils.trimToEmpty(request.getDescription());
        entity.setDescription(description);

        // The federal state is taken from the bucket, not from the request, so it must already be
        // resolved to an EFederalState when the bucket is built.
        entity.setFederalState(federalState);
        entity.setFlagBadWeatherLogging(request.getFlagBadWeatherLogging());

        mergeWageGroups(bucket.getWageGroupsUpdateBucket(), mergeLaborUnionWageGroupRatesBiConsumer);

        return entity;
    }

    /**
     * Used by BaseMapper.merge as the per-item merge step for wage groups; only the trimmed name
     * is copied, so a null name becomes "".
     */
    @Nonnull
    private LaborUnionWageGroup mergeWageGroup(
            @NonNull final LaborUnionWageGroup laborUnionWageGroup,
            @NonNull final LaborUnionWageGroupUpdateItem unionWageGroupRateUpdateItem
    ) {

        laborUnionWageGroup.setName(StringUtils.trimToEmpty(unionWageGroupRateUpdateItem.getName()));

        return laborUnionWageGroup;
    }

    /**
     * Merges the update items into the contract's wage group set and returns the result of
     * BaseMapper.merge. callbackMergeChildFunction is passed on so the caller can merge each
     * group's rates in the same pass.
     */
    @Nonnull
    public MergedBucket<LaborUnionWageGroup> mergeWageGroups(
            @NonNull final LaborUnionWageGroupsUpdateBucket laborUnionWageGroupsUpdateBucket,
            @NonNull final BiConsumer<LaborUnionWageGroup, LaborUnionWageGroupUpdateItem> callbackMergeChildFunction
    ) {

        final LaborUnionContract laborUnionContract = laborUnionWageGroupsUpdateBucket.getLaborUnionContract();
        final Iterable<LaborUnionWageGroupUpdateItem> wageGroupsToPersist = laborUnionWageGroupsUpdateBucket.getLaborUnionWageGroupUpdateItems();

        // Argument roles in order: the parent, getter and setter of its group set, the incoming
        // items, item id and entity id accessors, a factory for new groups, the field merge step,
        // the back-reference setter to the contract, the current user name supplier, and the child
        // callback.
        final MergedBucket<LaborUnionWageGroup> mergedBucket = BaseMapper.merge(
                laborUnionContract,
                LaborUnionContract::getWageGroups,
                laborUnionContract::setWageGroups,
                wageGroupsToPersist,
                LaborUnionWageGroupModificationItem::getId,
                LaborUnionWageGroup::getId,
                this.entityFactory::laborUnionWageGroup,
                this::mergeWageGroup,
                LaborUnionWageGroup::setLaborUnionContract,
                this.authenticationHelper::currentUserName,
                callbackMergeChildFunction
        );

        MergedBucket.printMergeBucket(laborUnionContract, LaborUnionWageGroup.class, mergedBucket);

        return mergedBucket;
    }

    /**
     * Same merge pattern as mergeWageGroups, one level down: the rate update buckets of one wage
     * group are merged into that group's rate set.
     */
    @Nonnull
    public MergedBucket<LaborUnionWageGroupRate> mergeWageGroupRates(
            @NonNull final LaborUnionWageGroupRatesUpdateBucket updateBucket
    ) {

        final LaborUnionWageGroup laborUnionWageGroup = updateBucket.getLaborUnionWageGroup();
        final Iterable<LaborUnionWageGroupRateUpdateBucket> wageGroupRatesToPersist = updateBucket.getLaborUnionWageGroupRateUpdateBuckets();

        // Here each incoming element is a rate update bucket rather than a bare item, so ids are
        // read through LaborUnionWageGroupRateUpdateBucket::getId and fields are copied by
        // mergeWageGroupRateUB.
        final MergedBucket<LaborUnionWageGroupRate> mergedBucket = BaseMapper.merge(
                laborUnionWageGroup,
                LaborUnionWageGroup::getWageGroupRates,
                laborUnionWageGroup::setWageGroupRates,
                wageGroupRatesToPersist,
                LaborUnionWageGroupRateUpdateBucket::getId,
                LaborUnionWageGroupRate::getId,
                this.entityFactory::laborUnionWageGroupRate,
                this::mergeWageGroupRateUB,
                LaborUnionWageGroupRate::setLaborUnionWageGroup,
                this.authenticationHelper::currentUserName,
                NOOP_UB
        );

        MergedBucket.printMergeBucket(laborUnionWageGroup, LaborUnionWageGroupRate.class, mergedBucket);

        return mergedBucket;
    }

    /**
     * Copies one rate's fields: name and hourly rate come from the wrapped update item, while the
     * validity range comes from the bucket itself.
     */
    @Nonnull
    public LaborUnionWageGroupRate mergeWageGroupRateUB(
            @NonNull final LaborUnionWageGroupRate entity,
            @NonNull final LaborUnionWageGroupRateUpdateBucket updateBucket
    ) {

        final LaborUnionWageGroupRateUpdateItem updateItem = updateBucket.getLaborUnionWageGroupRateUpdateItem();

        entity.setName(StringUtils.trimToEmpty(updateItem.getName()));
        entity.setWageRatePerHour(updateItem.getWageRatePerHour());
        // Validity dates are read from the bucket, so whatever computed them when the bucket was
        // built decides the stored range, not the raw item.
        entity.setValidBegin(updateBucket.getValidBegin());
        entity.setValidEnd(updateBucket.getValidEnd());

        return entity;
    }

}
