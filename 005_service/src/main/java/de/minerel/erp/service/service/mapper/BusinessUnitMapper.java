/*
 * Turns business-unit entities into response objects: a single unit, a flat list, or a tree built
 * recursively. Each public path creates a BusinessUnitCommon through BaseMapper.map and then hands
 * it to mapInto. mapInto sets the id, the trimmed names, the cost center, the parent id and the
 * mapped manager and employee lists. The flat list maps units without users, while the tree path
 * first splits each node's flagged users into managers and employees and then recurses into the
 * children. The class holds no state, so its methods can be called in any order.
 */
package de.minerel.erp.service.service.mapper;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import de.lanneria.common.helper.IterableHelper;
import de.minerel.erp.common.response.businessunit.BusinessUnitCommon;
import de.minerel.erp.common.response.businessunit.BusinessUnitUserCommon;
import de.minerel.erp.common.response.businessunit.BusinessUnitsResponse;
import de.minerel.erp.common.response.businessunit.BusinessUnitsTreeCommon;
import de.minerel.erp.common.response.businessunit.BusinessUnitsTreeResponse;
import de.minerel.erp.service.model.internal.businessunit.BusinessUnitTree;
import de.minerel.erp.service.model.jpa.businessunit.BusinessUnit;
import de.minerel.erp.service.model.jpa.user.User;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Service;

@Service
public class BusinessUnitMapper {

    /**
     * Maps a unit with empty manager and employee lists; the flat list response uses this for each
     * of its elements.
     */
    @Nonnull
    public BusinessUnitCommon mapToCommon(@NonNull final BusinessUnit businessUnit) {
        BusinessUnitCommon common = BaseMapper.map(businessUnit, new BusinessUnitCommon());

        return mapInto(
                businessUnit,
                ImmutableList.of(),
                ImmutableList.of(),
                common
        );

    }

    @Nonnull
    public BusinessUnitCommon mapToCommon(
            @NonNull final BusinessUnit businessUnit,
            @NonNull final Iterable<User> managers,
            @NonNull final Iterable<User> employees
    ) {
        BusinessUnitCommon common = BaseMapper.map(businessUnit, new BusinessUnitCommon());

        return mapInto(
                businessUnit,
                managers,
                employees,
                common
        );
    }

    @Nonnull
    public BusinessUnitsResponse mapToResponse(
            @NonNull final Iterable<BusinessUnit> businessUnits
    ) {
        // The units are counted in a separate pass before the mapping stream iterates them again,
        // so the iterable must be re-iterable. The count always matches the number of mapped
        // items.
        int size = Iterables.size(businessUnits);
        List<BusinessUnitCommon> itemsCommon = IterableHelper.stream(businessUnits)
                .map(this::mapToCommon)
                .collect(ImmutableList.toImmutableList());

        return new BusinessUnitsResponse(
                size,
                itemsCommon
        );
    }

    /**
     * Fills the given common object in place and returns that same instance, so callers keep their
     * concrete subtype.
     */
    @Nonnull
    private <T extends BusinessUnitCommon> T mapInto(
            @NonNull final BusinessUnit businessUnit,
            @NonNull final Iterable<User> managers,
            @NonNull final Iterable<User> employees,
            @NonNull final T common
    ) {
        common.setId(businessUnit.getId());
        // Names and cost center pass through applyString, so null becomes an empty string and
        // padding is cut, e.g. " K100 " becomes "K100".
        applyString(businessUnit::getShortName, common::setShortName);
        applyString(businessUnit::getLongName, common::setLongName);
        applyString(businessUnit::getCostCenter, common::setCostCenter);

        // A unit without a parent gets a null parent id, which marks it as a root.
        Long parentId = null != businessUnit.getParent()
                ? businessUnit.getParent().getId()
                : null;
        common.setParentId(parentId);

        // Users are mapped in iteration order into immutable lists, and an empty iterable gives an
        // empty list.
        Iterable<BusinessUnitUserCommon> managersCommon = IterableHelper.stream(managers)
                .map(this::map)
                .collect(ImmutableList.toImmutableList());
        Iterable<BusinessUnitUserCommon> employeesCommon = IterableHelper.stream(employees)
                .map(this::map)
                .collect(ImmutableList.toImmutableList());

        common.setManagers(managersCommon);
        common.setEmployees(employeesCommon);

        return common;
    }

    /**
     * Copies the id and the three name fields unchanged and without trimming, unlike the unit's
     * own strings.
     */
    @Nonnull
    private BusinessUnitUserCommon map(
            @NonNull final User user
    ) {
        BusinessUnitUserCommon common = new BusinessUnitUserCommon();

        common.setId(user.getId());
        common.setFirstName(user.getFirstName());
        common.setLastName(user.getLastName());
        common.setFullName(user.getFullName());

        return common;
    }


    /**
     * Maps one tree node and recurses through every child, so the whole subtree below the given
     * node is converted.
     */
    @Nonnull
    public BusinessUnitsTreeResponse mapToResponse(
            @NonNull final BusinessUnitTree businessUnitTree
    ) {
        int level = businessUnitTree.getLevel();
        BusinessUnit current = businessUnitTree.getBusinessUnit();
        List<Pair<User, Boolean>> users = businessUnitTree.getUsers();
        // Users whose flag is TRUE become managers and those with FALSE become employees. A pair
        // with a null flag lands in neither list, e.g. flags [TRUE, FALSE, null] give one manager
        // and one employee.
        Iterable<User> managers = IterableHelper.stream(users)
                .filter(item -> Objects.equals(Boolean.TRUE, item.getRight()))
                .map(Pair::getLeft)
                .collect(ImmutableList.toImmutableList());
        Iterable<User> employees = IterableHelper.stream(users)
                .filter(item -> Objects.equals(Boolean.FALSE, item.getRight()))
                .map(Pair::getLeft)
                .collect(ImmutableList.toImmutableList());

        List<BusinessUnitTree> children = businessUnitTree.getChildren();
        // Only direct children are counted, not all descendants.
        int childrenAmount = children.size();

        BusinessUnitCommon businessUnitCommon = mapToCommon(current, managers, employees);

        // Each child is mapped by this same method, so the recursion depth equals the depth of the
        // tree.
        List<BusinessUnitsTreeCommon> childrenCommon = children.stream()
                .map(this::mapToResponse)
                .collect(ImmutableList.toImmutableList());

        return new BusinessUnitsTreeResponse(
                childrenAmount,
                childrenCommon,
                level,
                businessUnitCommon
        );
    }


    /**
     * Get string value from given supplier, trim it to an empty string and apply on consumer.
     *
     * @param s   Value Supplier
     * @param c   Value Consumer
     * @return the extracted string from given supplier
     */
    @Nonnull
    public static String applyString(
            @NonNull final Supplier<String> s,
            @NonNull final Consumer<String> c
    ) {
        // trimToEmpty turns null into "" and strips leading and trailing whitespace, so the
        // consumer never receives null.
        String safe = StringUtils.trimToEmpty(s.get());
        c.accept(safe);

        return safe;
    }
}
