package de.minerel.erp.service.service.mapper;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.Streams;

import de.lanneria.common.helper.DateTimeHelper;
import de.lanneria.common.response.PageCommon;
import de.minerel.erp.common.response.EntityBaseCommon;
import de.minerel.erp.service.helper.MapsHelper;
import de.minerel.erp.service.model.internal.MergedBucket;
import de.minerel.erp.service.model.jpa.EntityBase;
import de.minerel.erp.service.model.jpa.EntityState;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * service class
 *
 */
public final class BaseMapper {

    private static final Logger log = LogManager.getLogger(BaseMapper.class);

    /**
     * base mapper
     *
     * @param from from object
     * @param to   to object
     * @return object
     */
    @Nonnull
    public static <T extends EntityBase, V extends EntityBaseCommon> V map(@NonNull final T from,
                                                                           @NonNull final V to) {
        to.setCreatedBy(from.getCreatedBy());
        to.setCreatedOn(from.getCreatedOn());

        to.setUpdatedBy(from.getUpdatedBy());
        to.setUpdatedOn(from.getUpdatedOn());

        to.setDeletedBy(from.getDeletedBy());
        to.setDeletedOn(from.getDeletedOn());

        to.setEntityState(from.getEntityState() != null ? from.getEntityState().name() : null);
        to.setRowVersion(from.getRowVersion());
        return to;
    }

    @Nonnull
    public static <T extends EntityBaseCommon, V extends EntityBaseCommon> V map(@NonNull final T from,
                                                                                 @NonNull final V to) {
        to.setId(from.getId());

        to.setCreatedBy(from.getCreatedBy());
        to.setCreatedOn(from.getCreatedOn());

        to.setUpdatedBy(from.getUpdatedBy());
        to.setUpdatedOn(from.getUpdatedOn());

        to.setDeletedBy(from.getDeletedBy());
        to.setDeletedOn(from.getDeletedOn());

        to.setEntityState(from.getEntityState());
        to.setRowVersion(from.getRowVersion());
        return to;
    }

    @Nonnull
    public static <W, T, V extends PageCommon<W>> V map(@NonNull final Page<T> page,
                                                        @NonNull final Function<T, W> fn,
                                                        @NonNull final PageFunction<W, V> fn2) {

        // Information from Page<T>
        Pageable pageable = page.getPageable();

        // The page number and size come from the request Pageable and not from the returned
        // content, so the last page can hold fewer items than pageSize.
        int pageNumber = pageable.getPageNumber();
        int pageSize = pageable.getPageSize();

        long totalElements = page.getTotalElements();
        int totalPages = page.getTotalPages();
        List<T> items = page.getContent();

        List<W> itemsCommon = items
                .stream()
                .map(fn)
                .collect(ImmutableList.toImmutableList());

        return fn2.apply(pageNumber, pageSize, totalElements, totalPages, itemsCommon);
    }

    @Nonnull
    public static <W extends EntityBaseCommon, T extends EntityBase, V extends PageCommon<W>> V map(
            @NonNull final Page<T> page,
            @NonNull final Function<T, W> fn,
            @NonNull final PageFunction<W, V> fn2,
            @NonNull final Comparator<W> comp) {

        // Information from Page<T>
        Pageable pageable = page.getPageable();

        int pageNumber = pageable.getPageNumber();
        int pageSize = pageable.getPageSize();

        long totalElements = page.getTotalElements();
        int totalPages = page.getTotalPages();
        List<T> items = page.getContent();

        // Sorting only reorders the current page after mapping. It does not change which items
        // land on this page.
        List<W> itemsCommon = items
                .stream()
                .map(fn)
                .sorted(comp)
                .collect(ImmutableList.toImmutableList());

        return fn2.apply(pageNumber, pageSize, totalElements, totalPages, itemsCommon);
    }

    /**
     * Merge {@link W} into {@link V}
     *
     * @param root                      source of {@link W}
     * @param rootRelationFn            get function for {@link W} from {@link V}
     * @param rootRelationInitFn        setter to initialize for {@link W} into {@link V}
     * @param updateItems               entities to merge
     * @param updateItemIdFn            update item id getter
     * @param entityIdFn                entity id getter
     * @param entityFactorySupplier     entity factory
     * @param mergeFn                   merge function implementation
     * @param relationRootFn            function to wire {@link W} to parameter {@link V}; set / unset function for {@link W} in {@link V}
     * @param currentUserNameSupplier   current username supplier
     * @param <S>                       {@link W}'s id type
     * @param <V>                       {@link V} - Root class
     * @param <T>                       {@link T} - Update input items
     * @param <W>                       {@link W} - Target entity type
     * @in T - Update items
     * @out W - The items created, modified, removed
     */
    @Nonnull
    public static <S, T, V extends EntityBase, W extends EntityBase> MergedBucket<W> merge(
            @NonNull final V root,
            @NonNull final Function<V, Set<W>> rootRelationFn,
            @NonNull final Consumer<Set<W>> rootRelationInitFn,
            @NonNull final Iterable<T> updateItems,
            @NonNull final Function<T, S> updateItemIdFn,
            @NonNull final Function<W, S> entityIdFn,
            @NonNull final Supplier<W> entityFactorySupplier,
            @NonNull final BiFunction<W, T, W> mergeFn,
            @NonNull final BiConsumer<W, V> relationRootFn,
            @NonNull final Supplier<String> currentUserNameSupplier,
            @NonNull final BiConsumer<W, T> callbackFn) {
        return merge(
                root,
                rootRelationFn,
                rootRelationInitFn,
                updateItems,
                updateItemIdFn,
                entityIdFn,
                entityFactorySupplier,
                mergeFn,
                relationRootFn,
                currentUserNameSupplier,
                callbackFn,
                false);
    }

    /**
     * Merge {@link W} into {@link V}
     *
     * @param root                      source of {@link W}
     * @param rootRelationFn            get function for {@link W} from {@link V}
     * @param rootRelationInitFn        setter to initialize for {@link W} into {@link V}
     * @param updateItems               entities to merge
     * @param updateItemIdFn            update item id getter
     * @param entityIdFn                entity id getter
     * @param entityFactorySupplier     entity factory
     * @param mergeFn                   merge function implementation
     * @param relationRootFn            function to wire {@link W} to parameter {@link V}; set / unset function for {@link W} in {@link V}
     * @param currentUserNameSupplier   current username supplier
     * @param append                    only append / update {@link W}; no remove
     * @param <S>                       {@link W}'s id type
     * @param <V>                       {@link V} - Root class
     * @param <T>                       {@link T} - Update input items
     * @param <W>                       {@link W} - Target entity type
     * @in T - Update items
     * @out W - The items created, modified, removed
     */
    @Nonnull
    public static <S, T, V extends EntityBase, W extends EntityBase> MergedBucket<W> merge(
            @NonNull final V root,
            @NonNull final Function<V, Set<W>> rootRelationFn,
            @NonNull final Consumer<Set<W>> rootRelationInitFn,
            @NonNull final Iterable<T> updateItems,
            @NonNull final Function<T, S> updateItemIdFn,
            @NonNull final Function<W, S> entityIdFn,
            @NonNull final Supplier<W> entityFactorySupplier,
            @NonNull final BiFunction<W, T, W> mergeFn,
            @NonNull final BiConsumer<W, V> relationRootFn,
            @NonNull final Supplier<String> currentUserNameSupplier,
            @NonNull final BiConsumer<W, T> callbackFn,
            final boolean append) {
        // executor
        String currentUsername = currentUserNameSupplier.get();

        // initializing the set
        Set<W> rootRelations = rootRelationFn.apply(root);
        // Some roots carry a null relation set. It is initialised through the setter and then read
        // again below, so existingChildren is never null and later add and remove calls reach the
        // root's set.
        if (null == rootRelations) {
            rootRelationInitFn.accept(Sets.newHashSet());
        }

        // current children
        Set<W> existingChildren = rootRelationFn.apply(root);

        // items providing an id (updateItemsIdFn)
        List<T> updateItemsWithId = ImmutableList.copyOf(
                Streams.stream(updateItems)
                        .filter(item -> updateItemIdFn.apply(item) != null)
                        .iterator()
        );
        // items w/o
        List<T> updateItemsWithoutId = ImmutableList.copyOf(
                Streams.stream(updateItems)
                        .filter(item -> updateItemIdFn.apply(item) == null)
                        .iterator()
        );

        // mapping update items with id
        Map<S, T> updateItemsById = Maps.uniqueIndex(
                updateItemsWithId,
                updateItemIdFn::apply
        );
        // mapping existing entities with id
        Map<S, W> entitiesById = Maps.uniqueIndex(
                existingChildren,
                entityIdFn::apply
        );

        // no input w/ no existing items -> don't bother
        if (Iterables.isEmpty(updateItems) && Iterables.isEmpty(existingChildren)) {
            // This early exit comes after the index maps are built, so the duplicate and null-id
            // checks above still run even for empty input.
            return MergedBucket.of(
                    ImmutableList.of(),
                    ImmutableList.of(),
                    ImmutableList.of()
            );
        } // if

        // IDs of existing children
        Set<S> idsExisting = entitiesById.keySet();

        // ID -> items to update
        Set<S> idsToUpdate = updateItemsById.keySet();

        // add those (by difference from ids to update)
        Sets.SetView<S> idsToAdd = Sets.difference(idsToUpdate, idsExisting);
        // update those
        Sets.SetView<S> toUpdate = Sets.intersection(idsToUpdate, idsExisting);
        // remove those
        Sets.SetView<S> toRemove = Sets.difference(idsExisting, idsToUpdate);

        ImmutableList.Builder<W> relationsAddedBuilder = ImmutableList.builder();

        // Every item without an id becomes a fresh entity, so sending the same id-less item twice
        // creates two children.
        for (T itemToAdd : updateItemsWithoutId) {
            W relation = entityFactorySupplier.get();
            mergeFn.apply(relation, itemToAdd);
            relationsAddedBuilder.add(relation);
            callbackFn.accept(relation, itemToAdd);
        } // for

        ImmutableList<W> relationsAdded = relationsAddedBuilder.build();

        // update all relevant entities
        ImmutableList.Builder<W> relationsUpdatedBuilder = ImmutableList.builder();
        // Entities updated here stay in the root's collection as they are; only their fields
        // change through mergeFn, and the root is never reassigned. The result of mergeFn is
        // ignored here and when adding, so it must mutate its first argument in place and not rely
        // on returning a new instance.
        for (S idToUpdate : toUpdate) {
            W relation = entitiesById.get(idToUpdate);
            T updateItem = updateItemsById.get(idToUpdate);
            mergeFn.apply(relation, updateItem);
            relationsUpdatedBuilder.add(relation);
            callbackFn.accept(relation, updateItem);
        } // for
        List<W> relationsUpdated = relationsUpdatedBuilder.build();

        // iterate over all IDs to remove
        ImmutableList.Builder<W> relationDeletedBuilder = ImmutableList.builder();
        // When append is true, children whose ids are missing from the input are left untouched,
        // and the deleted list comes back empty. Example: existing {1,2,3} with input ids {2,4}
        // and append=false marks 1 and 3 as deleted. With append=true, nothing is removed.
        if (!append) {
            // Deletion is soft. The entity gets a timestamp, the current user and the DELETED
            // state, and is then unlinked from the root below. It is not erased here, so whatever
            // persists the root decides what happens to the detached row.
            for (S idToRemove : toRemove) {
                W relation = entitiesById.get(idToRemove);
                // set some deletion flags
                relation.setDeletedOn(DateTimeHelper.now());
                relation.setDeletedBy(currentUsername);
                relation.setEntityState(EntityState.DELETED);
                relationDeletedBuilder.add(relation);
            } // for
        } // if
        List<W> relationDeleted = relationDeletedBuilder.build();

        // Wiring happens only after all three lists are built, so the id sets computed above are
        // never affected by adding to or removing from existingChildren while they are in use. The
        // SetViews are live views over the keySets of immutable maps, so they stay stable.
        relationsAdded.forEach(relationToAdd -> {
            relationRootFn.accept(relationToAdd, root);
            // existingChildren is the root's own set as returned by rootRelationFn, so adding here
            // changes the root's relation directly. The getter must therefore hand back the live
            // collection and not a copy.
            existingChildren.add(relationToAdd);
        });

        // iterate to be deleted ones
        relationDeleted.forEach(relationToRemove -> {
            // The back-reference is cleared with null before the entity leaves the set, so
            // relationRootFn must accept null as "unset".
            relationRootFn.accept(relationToRemove, null);
            existingChildren.remove(relationToRemove);
        });

        return MergedBucket.of(
                relationsAdded,
                relationsUpdated,
                relationDeleted
        );
    }

    /**
     * Merge {@link W} into {@link V}
     *
     * @param root               source of {@link W}
     * @param rootRelationFn     get function for {@link W} from {@link V}
     * @param rootRelationInitFn setter to initialize for {@link W} into {@link V}
     * @param entitiesToAttach   entities to merge
     * @param entityIdFn         entity id getter
     * @param relationRootFn     function to wire {@link W} to parameter {@link V}; set / unset function for {@link W} in {@link V}
     * @param <S>                {@link W}'s id type
     * @param <V>                {@link V} - Root class
     * @param <W>                {@link W} - Target entity type
     * @out W - The items created, modified, removed
     */
    @Nonnull
    public static <S, V extends EntityBase, W extends EntityBase> MergedBucket<W> merge(
            @NonNull final V root,
            @NonNull final Function<V, Set<W>> rootRelationFn,
            @NonNull final Consumer<Set<W>> rootRelationInitFn,
            @NonNull final Iterable<W> entitiesToAttach,
            @NonNull final Function<W, S> entityIdFn,
            @NonNull final BiConsumer<W, V> relationRootFn) {


        // initializing the set
        Set<W> rootRelations = rootRelationFn.apply(root);
        // This works the same way as the set initialisation in the update variant.
        if (null == rootRelations) {
            rootRelationInitFn.accept(Sets.newHashSet());
        }

        // current children
        Set<W> existingChildren = rootRelationFn.apply(root);

        // ids -> existing children
        Set<S> entityIdsExisting = existingChildren.stream()
                .map(entityIdFn)
                .filter(Objects::nonNull)
                .collect(ImmutableSet.toImmutableSet());

        // ids -> to attach
        Set<S> entityIdsToAttach = Streams.stream(entitiesToAttach)
                .map(entityIdFn)
                .filter(Objects::nonNull)
                .collect(ImmutableSet.toImmutableSet());

        // entities to attach with an ID
        Iterable<W> entitiesToAttachWithId = Streams.stream(entitiesToAttach)
                .filter(item -> null != entityIdFn.apply(item))
                .collect(ImmutableSet.toImmutableSet());

        // entities to attach without an ID
        Iterable<W> entitiesToAttachWithoutId = Streams.stream(entitiesToAttach)
                .filter(item -> null == entityIdFn.apply(item))
                .collect(ImmutableSet.toImmutableSet());

        // all entities which are existing with id & provided with id
        List<W> allEntities = ImmutableList.<W>builder()
                .addAll(existingChildren)
                .addAll(entitiesToAttachWithId)
                .build();
        // mapFirst is fed the existing children first, so where an id occurs both in the root and
        // in the input, the entity already in the root is the one returned for updates and
        // removals.
        Map<S, W> allEntitiesById = MapsHelper.mapFirst(allEntities, entityIdFn);

        // no input w/ no existing items -> don't bother
        if (Iterables.isEmpty(entitiesToAttach) && Iterables.isEmpty(existingChildren)) {
            return MergedBucket.of(
                    ImmutableList.of(),
                    ImmutableList.of(),
                    ImmutableList.of()
            );
        } // if

        // add those (by difference from ids to update)
        final Sets.SetView<S> toAdd = Sets.difference(entityIdsToAttach, entityIdsExisting);
        // update those
        final Sets.SetView<S> toUpdate = Sets.intersection(entityIdsToAttach, entityIdsExisting);
        // remove those
        final Sets.SetView<S> toRemove = Sets.difference(entityIdsExisting, entityIdsToAttach);

        ImmutableList.Builder<W> relationsAddedBuilder = ImmutableList.builder();

        // add all according to ID
        for (S idToAdd : toAdd) {
            // An id being added comes only from entitiesToAttach, so the lookup always finds the
            // supplied instance. The null check only guards the map.
            W relation = allEntitiesById.get(idToAdd);
            if (null != relation) {
                relationsAddedBuilder.add(relation);
            } // if
        } // for
        // add all w/o ID
        for (W entityToAdd : entitiesToAttachWithoutId) {
            if (null != entityToAdd) {
                relationsAddedBuilder.add(entityToAdd);
            } // if
        } // for

        ImmutableList<W> relationsAdded = relationsAddedBuilder.build();

        // update all relevant entities
        ImmutableList.Builder<W> relationsUpdatedBuilder = ImmutableList.builder();
        for (S idToUpdate : toUpdate) {
            W relation = allEntitiesById.get(idToUpdate);
            if (null != relation) {
                relationsUpdatedBuilder.add(relation);
            } // if
        } // for
        List<W> relationsUpdated = relationsUpdatedBuilder.build();

        // iterate over all IDs to remove
        ImmutableList.Builder<W> relationDeletedBuilder = ImmutableList.builder();
        for (S idToRemove : toRemove) {
            // Removal here only unlinks the entity from the root. No soft-delete flags are set,
            // which differs from the update variant.
            W relation = allEntitiesById.get(idToRemove);
            if (null != relation) {
                relationDeletedBuilder.add(relation);
            } // if
        } // for
        List<W> relationDeleted = relationDeletedBuilder.build();

        // The ordering works the same way as in the update variant: the root's set is mutated only
        // after all classification is done.
        relationsAdded.forEach(relationToAdd -> {
            relationRootFn.accept(relationToAdd, root);
            existingChildren.add(relationToAdd);
        });

        // iterate to be deleted ones
        relationDeleted.forEach(relationToRemove -> {
            relationRootFn.accept(relationToRemove, null);
            existingChildren.remove(relationToRemove);
        });

        return MergedBucket.of(
                relationsAdded,
                relationsUpdated,
                relationDeleted
        );
    }

    /**
     * Check whether two different values always result to a change in an entity
     * (Mapped supplierNew); if changed, return true. Otherwise false.
     *
     * @param supplierOld old value supplier
     * @param supplierNew new value supplier
     * @param consumer    consumer applied to supplierNew result
     * @param <T>         supplier type
     * @return true, if accept() was called; otherwise false
     */
    public static <T> boolean mergeIfDifferent(
            @NonNull final Supplier<T> supplierOld,
            @NonNull final Supplier<T> supplierNew,
            @NonNull final Consumer<T> consumer) {
        T valueOld = supplierOld.get();
        T valueNew = supplierNew.get();

        // BigDecimal
        if (valueOld instanceof BigDecimal && valueNew instanceof BigDecimal) {
            BigDecimal valueOldBD = ((BigDecimal) valueOld);
            BigDecimal valueNewBD = ((BigDecimal) valueNew);

            if (valueOldBD.compareTo(valueNewBD) != 0) {
                // The new supplier is read a second time, so it is called twice when a change is
                // found. The value passed on is whatever that second call returns.
                consumer.accept(supplierNew.get());
                return true;
            } else {
                return false;
            }
        } else
            // String
            if (valueOld instanceof String && (valueNew instanceof String || null == valueNew)) {
                String valueOldStr = StringUtils.trimToEmpty((String) valueOld);
                String valueNewStr = StringUtils.trimToEmpty((String) valueNew);
                if (!StringUtils.equals(valueOldStr, valueNewStr)) {
                    consumer.accept(supplierNew.get());
                    return true;
                } else {
                    return false;
                }
            } else {
                // equals based object comparison
                if (!Objects.equals(valueOld, valueNew)) {
                    consumer.accept(supplierNew.get());
                    return true;
                } else {
                    return false;
                }
            }
    }

    /**
     * Apply the result of supplier to consumer
     *
     * @param supplier supplier result is applied to given consumer
     * @param consumer consumer
     * @param <T>      supplier type
     */
    public static <T> void apply(@NonNull final Supplier<T> supplier,
                                 @NonNull final Consumer<T> consumer) {
        consumer.accept(supplier.get());
    }

    /**
     * Apply the result of supplier to consumer (null pointer safe building block)
     *
     * @param supplier    supplier result is applied to given consumer
     * @param consumer    consumer
     * @param valueOnNull value to be applied to consumer on null input from source
     * @param <T>         supplier type
     */
    public static <T> void apply(@NonNull final Supplier<T> supplier,
                                 @NonNull final Consumer<T> consumer,
                                 @NonNull final T valueOnNull) {
        T t = supplier.get();
        // The fallback replaces only null. An empty string or zero is passed through unchanged.
        var safe = null == t ? valueOnNull : t;
        consumer.accept(safe);
    }

    /**
     * page function
     *
     * @param <T> type
     * @param <U> type
     */
    public interface PageFunction<T, U> {

        U apply(int pageNumber,
                int pageSize,
                long totalElements,
                int totalPages,
                List<T> items);

    }

}
