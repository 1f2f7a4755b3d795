/*
 * Builds and caches business unit trees loaded through BusinessUnitHandler, and derives a multimap
 * from business unit id to user ids. tree(id, maxLevels) caches results under an "id_maxLevels"
 * key. On a miss it builds the subtree recursively, sorts children with BusinessUnitComparator and
 * attaches users whose membership is valid today. root() always asks for five levels below the
 * root. businessUnitUsers walks that root tree depth-first and can optionally pass users of
 * descendants up to their ancestors. Ids that are not found yield the shared EMPTY tree, which is
 * not cached.
 */
package de.minerel.erp.service.service.service;

import com.google.common.base.MoreObjects;
import com.google.common.base.Stopwatch;
import com.google.common.cache.Cache;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Multimap;
import com.google.common.collect.Range;

import de.lanneria.common.helper.DateTimeHelper;
import de.minerel.erp.service.configuration.CacheNames;
import de.minerel.erp.service.helper.comparator.BusinessUnitComparator;
import de.minerel.erp.service.model.internal.businessunit.BusinessUnitTree;
import de.minerel.erp.service.model.jpa.businessunit.BusinessUnit;
import de.minerel.erp.service.model.jpa.businessunit.UserBusinessUnit;
import de.minerel.erp.service.model.jpa.user.User;
import de.minerel.erp.service.service.handler.BusinessUnitHandler;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.StreamSupport;

import javax.annotation.Nonnull;

import lombok.NonNull;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Log4j2
@Service
public class CachingBusinessUnitServiceImpl implements BusinessUnitService, CacheNames {

    /**
     * Fallback tree at level 0 with a new BusinessUnit, no children and no users. tree() returns
     * it when the id is not found.
     */
    public static final BusinessUnitTree EMPTY = BusinessUnitTree
            .of(0, new BusinessUnit(), ImmutableList.of(), ImmutableList.of());
    private final BusinessUnitHandler businessUnitHandler;
    private final Cache<String, BusinessUnitTree> businessUnitTreeCache;

    @Autowired
    public CachingBusinessUnitServiceImpl(
            final BusinessUnitHandler businessUnitHandler,
            @Qualifier(value = "business_unit_tree_cache") final Cache<String, BusinessUnitTree> businessUnitTreeCache
    ) {
        this.businessUnitHandler = businessUnitHandler;
        this.businessUnitTreeCache = businessUnitTreeCache;
    }

    @Nonnull
    @Override
    public BusinessUnitTree root() {
        BusinessUnit root = businessUnitHandler.root();
        // A depth limit of 5 gives the root plus up to five levels of descendants. Deeper units
        // are missing from the tree and so from businessUnitUsers.
        return tree(root.getId(), 5);
    }

    @Nonnull
    @Override
    public Multimap<Long, Long> businessUnitUsers(boolean cascade) {
        ImmutableMultimap.Builder<Long, Long> multiMap = ImmutableMultimap.builder();
        BusinessUnitTree root = root();
        // The recursive result is copied into a fresh immutable multimap.
        multiMap.putAll(businessUnitUsers(root, cascade));
        return multiMap.build();
    }

    @Nonnull
    private Multimap<Long, Long> businessUnitUsers(@NonNull final BusinessUnitTree businessUnitTree, boolean cascade) {
        // Each call builds a new multimap for its own subtree, and the parent merges the
        // children's maps into its own.
        ImmutableMultimap.Builder<Long, Long> multiMap = ImmutableMultimap.builder();
        ImmutableSet.Builder<Long> allUsersIdsInThisBUBuilder = ImmutableSet.builder();

        List<Pair<User, Boolean>> users = businessUnitTree.getUsers();
        Iterable<Long> userIdsInThisBU = users
                .stream()
                .map(Pair::getLeft)
                .map(User::getId)
                .collect(ImmutableSet.toImmutableSet());

        allUsersIdsInThisBUBuilder.addAll(userIdsInThisBU);

        List<BusinessUnitTree> children = businessUnitTree.getChildren();
        for (BusinessUnitTree child : children) {

            // The child's map already holds entries for the child and all of its descendants. For
            // example, suppose A has child B with user 2, and B has child C with user 3. With
            // cascade, C maps to {3}, B to {2, 3}, and A to its own users plus {2, 3}. Without
            // cascade, each unit maps only to its direct members.
            Multimap<Long, Long> childrenBusinessUnitUsers = this.businessUnitUsers(child, cascade);
            if (cascade) {
                // Adding through the set builder collapses a user who belongs to several
                // descendants into one value for this unit.
                allUsersIdsInThisBUBuilder.addAll(childrenBusinessUnitUsers.values());
            }

            // Child entries are always kept, whatever the cascade setting, so every unit in the
            // subtree that has users appears as a key.
            multiMap.putAll(childrenBusinessUnitUsers);
        }

        BusinessUnit businessUnit = businessUnitTree.getBusinessUnit();
        Long currentBusinessUnitId = businessUnit.getId();
        Iterable<Long> allUsersIdsInThisBU = allUsersIdsInThisBUBuilder.build();

        // A unit with no collected users adds no entry, because a multimap cannot hold a key
        // without values.
        multiMap.putAll(currentBusinessUnitId, allUsersIdsInThisBU);

        return multiMap.build();
    }

    @Nonnull
    @Override
    public BusinessUnitTree tree(final long id, final int maxLevels) {
        // Key built from id and depth, for example id 7 with 5 levels gives "7_5". The same unit
        // requested at different depths is therefore cached separately.
        String key = String.format("%s_%s", id, maxLevels);

        BusinessUnitTree cacheEntryPresent = businessUnitTreeCache.getIfPresent(key);
        if (null == cacheEntryPresent) {
            // Only a unit that is found triggers a build. For an unknown id, cacheEntryPresent
            // stays null and the call falls through to EMPTY without writing to the cache.
            Optional<BusinessUnit> businessUnitCandidate = businessUnitHandler.byIdNotFailing(id);
            if (businessUnitCandidate.isPresent()) {

                log.info("Refreshing Business Units Tree Cache");
                Stopwatch stopwatch = Stopwatch.createStarted();

                // The build starts at level 0 with users included, which is the only way the
                // private builder is called from outside itself.
                BusinessUnitTree businessUnitTree = this.tree(businessUnitCandidate.get(), 0, maxLevels, true);

                businessUnitTreeCache.put(key, businessUnitTree);

                log.info("Finished Business Units Tree Cache, took: {} ms", stopwatch.elapsed(TimeUnit.MILLISECONDS));
                return businessUnitTree;
            }
        }

        return MoreObjects.firstNonNull(cacheEntryPresent, EMPTY);
    }

    @Nonnull
    private BusinessUnitTree tree(@NonNull final BusinessUnit businessUnit, final int level, final int maxLevels, boolean includeUsers) {
        // Users are resolved for every node, because includeUsers is passed down unchanged.
        List<Pair<User, Boolean>> usersInBusinessUnit = includeUsers
                ? usersInBusinessUnit(businessUnit)
                : ImmutableList.of();

        // maxLevels counts down by one per recursion. At 0 the node becomes a leaf even if the
        // unit has children, while level counts up from the starting node.
        if (maxLevels > 0) {
            Iterable<BusinessUnit> children = businessUnit.getChildren();
            List<BusinessUnitTree> childrenTree = StreamSupport.stream(children.spliterator(), false)
                    .map(child -> this.tree(child, level + 1, maxLevels - 1, includeUsers))
                    .sorted(BusinessUnitComparator.BUSINESS_UNIT_COMPARATOR)
                    .collect(ImmutableList.toImmutableList());

            return BusinessUnitTree.of(level, businessUnit, childrenTree, usersInBusinessUnit);
        }

        return BusinessUnitTree.of(level, businessUnit, ImmutableList.of(), usersInBusinessUnit);
    }

    @Nonnull
    private static List<Pair<User, Boolean>> usersInBusinessUnit(@NonNull final BusinessUnit businessUnit) {
        // A null membership set counts as empty, which gives a node without users.
        Set<UserBusinessUnit> userBusinessUnits = MoreObjects.firstNonNull(businessUnit.getUserBusinessUnits(), ImmutableSet.of());
        return userBusinessUnits
                .stream()
                .filter(item -> Range
                        .closed(item.getValidBegin(), item.getValidEnd())
                        .contains(DateTimeHelper.today())
                )
                .filter(item -> null != item.getUser() && null != item.getBusinessUnit())
                .map(item -> Pair.of(item.getUser(), item.getFlagLead()))
                .collect(ImmutableList.toImmutableList());
    }
}
