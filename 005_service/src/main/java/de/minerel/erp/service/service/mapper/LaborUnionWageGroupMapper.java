/*
 * Turns wage group and wage group rate entities into response objects, with sorting and filtering
 * applied on the way. A group list is sorted by name with null names last, and each group's rates
 * are sorted newest validity start first, then narrowed by a caller-given predicate. List
 * responses report the count of all input elements, taken before any filtering. The configured
 * default end date is hidden from clients by sending a null end instead.
 */
package de.minerel.erp.service.service.mapper;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Ordering;

import de.lanneria.common.helper.IterableHelper;
import de.minerel.erp.common.response.contract.LaborUnionWageGroupCommon;
import de.minerel.erp.common.response.contract.LaborUnionWageGroupListCommon;
import de.minerel.erp.common.response.contract.LaborUnionWageGroupRateCommon;
import de.minerel.erp.common.response.contract.LaborUnionWageGroupRateListCommon;
import de.minerel.erp.service.configuration.ApplicationConfig;
import de.minerel.erp.service.model.jpa.employee.contract.LaborUnionContract;
import de.minerel.erp.service.model.jpa.employee.contract.LaborUnionWageGroup;
import de.minerel.erp.service.model.jpa.employee.contract.LaborUnionWageGroupRate;

import java.time.LocalDate;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nonnull;

import lombok.AllArgsConstructor;
import lombok.NonNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class LaborUnionWageGroupMapper {

    /**
     * Natural order with nulls placed last, so names "B", null, "A" sort as "A", "B", null.
     */
    public static final Ordering<Comparable> NAME_ASCENDING = Ordering.natural().nullsLast();

    /**
     * Reverse natural order, so the rate with the latest validity start comes first.
     */
    public static final Ordering<Comparable> DATE_DESCENDING = Ordering.natural().reverse();

    @Autowired
    private ApplicationConfig applicationConfig;

    /**
     * Fills shared fields through BaseMapper.map, copies the group's own fields, and maps its
     * rates through mapWageGroupRates with the given filter.
     */
    @Nonnull
    public LaborUnionWageGroupCommon map(
            @NonNull final LaborUnionWageGroup item,
            @NonNull final Predicate<LaborUnionWageGroupRate> wageGroupRateFilter
    ) {

        final var common = new LaborUnionWageGroupCommon();

        BaseMapper.map(item, common);

        //<editor-fold desc="Set other stuff...">
        common.setId(item.getId());
        common.setReferenceId(item.getReferenceId());
        common.setName(item.getName());

        final LaborUnionContract laborUnionContract = item.getLaborUnionContract();

        // A group without a contract leaves laborUnionContractId unset instead of failing.
        if (null != laborUnionContract) {
            common.setLaborUnionContractId(laborUnionContract.getId());
        }
        //</editor-fold>

        //<editor-fold desc="Create WageGroupRatesListCommon">
        final Set<LaborUnionWageGroupRate> wageGroupRates = MoreObjects.firstNonNull(item.getWageGroupRates(), ImmutableSet.of());
        // Rates are read through firstNonNull, so a null rate set maps to an empty rate list.
        final LaborUnionWageGroupRateListCommon laborUnionWageGroupRateListCommon = mapWageGroupRates(wageGroupRates, wageGroupRateFilter);
        //</editor-fold>

        common.setWageGroupRates(laborUnionWageGroupRateListCommon);

        return common;
    }

    @Nonnull
    public LaborUnionWageGroupListCommon map(
            @NonNull final Iterable<LaborUnionWageGroup> laborUnionWageGroups,
            @NonNull final Predicate<LaborUnionWageGroupRate> wageGroupRateFilter
    ) {

        // Counted from the unsorted input; every group is kept, so this equals the number of
        // mapped items.
        final int size = Iterables.size(laborUnionWageGroups);

        // Sorting is done first into an immutable list, and mapping is done from that list, so the
        // response keeps name order.
        final ImmutableList<LaborUnionWageGroup> laborUnionWageGroupsSorted = IterableHelper
                .stream(laborUnionWageGroups)
                .sorted((l, r) -> NAME_ASCENDING.compare(l.getName(), r.getName()))
                .collect(ImmutableList.toImmutableList());

        final List<LaborUnionWageGroupCommon> itemsCommon = IterableHelper
                .stream(laborUnionWageGroupsSorted)
                .map((item) -> map(item, wageGroupRateFilter))
                .collect(ImmutableList.toImmutableList());

        return new LaborUnionWageGroupListCommon(size, itemsCommon);
    }

    @Nonnull
    public LaborUnionWageGroupRateCommon mapWageGroupRate(
            @NonNull final LaborUnionWageGroupRate entity
    ) {

        final LaborUnionWageGroupRateCommon common = new LaborUnionWageGroupRateCommon();

        BaseMapper.map(entity, common);

        common.setId(entity.getId());
        common.setReferenceId(entity.getReferenceId());
        common.setName(entity.getName());
        common.setWageRatePerHour(entity.getWageRatePerHour());
        final LocalDate validBegin = entity.getValidBegin();
        common.setValidBegin(validBegin);

        {
            final LocalDate validEnd = entity.getValidEnd();

            // An end date equal to the configured default end date is sent as null. Objects.equals
            // also handles a null end, which passes through as null; any other date is copied
            // unchanged.
            if (!Objects.equals(applicationConfig.getDefaultEndDate(), validEnd)) {
                common.setValidEnd(validEnd);
            } else {
                common.setValidEnd(null);
            }
        }

        final LaborUnionWageGroup laborUnionWageGroup = entity.getLaborUnionWageGroup();

        // A rate without a wage group leaves laborUnionWageGroupId unset.
        if (null != laborUnionWageGroup) {
            common.setLaborUnionWageGroupId(laborUnionWageGroup.getId());
        }

        return common;
    }

    @Nonnull
    public LaborUnionWageGroupRateListCommon mapWageGroupRates(
            @NonNull final Iterable<LaborUnionWageGroupRate> laborUnionWageGroupRates,
            @NonNull final Predicate<LaborUnionWageGroupRate> wageGroupRateFilter
    ) {

        // The size covers all rates before filtering, so it can exceed the item count. For
        // example, with three rates and a filter that keeps one, the size is 3 and the list holds
        // one item.
        final int size = Iterables.size(laborUnionWageGroupRates);

        // The sort runs before the filter, so the kept rates stay in newest-first order.
        final ImmutableList<LaborUnionWageGroupRate> laborUnionWageGroupRatesSorted = IterableHelper
                .stream(laborUnionWageGroupRates)
                .sorted((l, r) -> DATE_DESCENDING.compare(l.getValidBegin(), r.getValidBegin()))
                .collect(ImmutableList.toImmutableList());

        final List<LaborUnionWageGroupRateCommon> itemsCommon = IterableHelper
                .stream(laborUnionWageGroupRatesSorted)
                .filter(wageGroupRateFilter)
                .map(this::mapWageGroupRate)
                .collect(ImmutableList.toImmutableList());

        return new LaborUnionWageGroupRateListCommon(size, itemsCommon);
    }

}
