/*
 * Holds the outcome of merging a set of child entities as three groups: added, updated and
 * deleted. The of factory stores the groups as given. On every call, all and existent copy them
 * into fresh immutable lists, and printMergeBucket logs the size of each group for a parent
 * object.
 */
package de.minerel.erp.service.model.internal;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import de.minerel.erp.service.model.jpa.EntityBase;

import lombok.NonNull;
import lombok.extern.log4j.Log4j2;

@Log4j2
public class MergedBucket<T extends EntityBase> {

    @NonNull
    private final Iterable<T> added;

    @NonNull
    private final Iterable<T> updated;

    @NonNull
    private final Iterable<T> deleted;

    @NonNull
    public Iterable<T> all() {
        ImmutableList.Builder<T> all = ImmutableList.builder();
        all.addAll(this.added);
        all.addAll(this.updated);
        all.addAll(this.deleted);
        return all.build();
    }

    @NonNull
    public Iterable<T> existent() {
        ImmutableList.Builder<T> all = ImmutableList.builder();
        all.addAll(this.added);
        all.addAll(this.updated);
        return all.build();
    }

    public static <T, V extends EntityBase> void printMergeBucket(@NonNull final T root,
                                                                  @NonNull final Class<V> childClass,
                                                                  @NonNull final MergedBucket<V> mergedBucket) {
        // Only the simple names of root's class and of childClass reach the log, along with root's
        // own string form; Iterables.size walks each group once to count it.
        final Class<?> rootClass = root.getClass();

        final int amountAdded = Iterables.size(mergedBucket.getAdded());
        final int amountUpdated = Iterables.size(mergedBucket.getUpdated());
        final int amountDeleted = Iterables.size(mergedBucket.getDeleted());

        log.info("Add: {} {} to {}: {}", amountAdded, childClass.getSimpleName(), rootClass.getSimpleName(), root);
        log.info("Update: {} {} to {}: {}", amountUpdated, childClass.getSimpleName(), rootClass.getSimpleName(), root);
        log.info("Remove: {} {} to {}: {}", amountDeleted, childClass.getSimpleName(), rootClass.getSimpleName(), root);
    }

    private MergedBucket(
            @NonNull final Iterable<T> added,
            @NonNull final Iterable<T> updated,
            @NonNull final Iterable<T> deleted
    ) {
        this.added = added;
        this.updated = updated;
        this.deleted = deleted;
    }

    public static <T extends EntityBase> MergedBucket<T> of(@NonNull final Iterable<T> added, @NonNull final Iterable<T> updated, @NonNull final Iterable<T> deleted) {
        return new MergedBucket<>(added, updated, deleted);
    }

    @NonNull
    public Iterable<T> getAdded() {
        return this.added;
    }

    @NonNull
    public Iterable<T> getUpdated() {
        return this.updated;
    }

    @NonNull
    public Iterable<T> getDeleted() {
        return this.deleted;
    }

}
