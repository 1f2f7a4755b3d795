package de.minerel.erp.service.helper;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.function.BinaryOperator;
import java.util.function.Function;

import javax.annotation.Nonnull;

import lombok.NonNull;

/**
 * Static helpers that turn iterables and multimaps into maps. Results are immutable copies or
 * views, and they keep the first-seen key order where a LinkedHashMap or an immutable builder is
 * used.
 */
public class MapsHelper
{
    // ----------------------------------

    /**
     * Takes an iterable and converts it to a map, reducing the values of equal keys with the given operator,
     * starting from the identity.
     */
    @Nonnull
    public static <K, V, W> Map<V, W> reduce(
            @Nonnull final Iterable<K> it,
            @NonNull final Function<K, V> keyFn,
            @NonNull final Function<K, W> valueFn,
            @NonNull W identity,
            @NonNull final BinaryOperator<W> binaryOperator
    )
    {
        // A LinkedHashMap keeps first-seen key order, and ImmutableMap.copyOf keeps that order. A
        // null key or a null reduced value makes the final copy throw.
        final Map<V, W> map = Maps.newLinkedHashMap();

        it.forEach(
                item -> {
                    final V apply = keyFn.apply(item);
                    final W value = valueFn.apply(item);
                    // The identity is the starting value for a key's first item. With sum and
                    // identity 0, the values 3 and 4 under one key give 0+3=3, then 3+4=7.
                    final W existing = map.getOrDefault(apply, identity);
                    final W operationApplied = binaryOperator.apply(existing, value);

                    // The entry is overwritten on every item, so the operator only ever sees the
                    // running result and the next value.
                    map.put(apply, operationApplied);
                }
        );

        // An empty iterable gives an empty immutable map.
        return ImmutableMap.copyOf(map);
    }

    /**
     * Takes an iterable and converts it to a map.
     */
    @Nonnull
    public static <K, V> Map<V, K> mapFirst(
            @Nonnull final Iterable<K> it,
            @NonNull final Function<K, V> fn
    )
    {
        // For a duplicate key the first item wins; later items with the same key are ignored.
        final Map<V, K> map = Maps.newLinkedHashMap();

        it.forEach(
                item -> {
                    final V apply = fn.apply(item);

                    // Checked before the map is touched, so no null key ever reaches the map.
                    if (null == apply)
                    {
                        throw new IllegalArgumentException(String.format("Key Function resolved to null for: %s", item));
                    }

                    // containsKey is used rather than putIfAbsent, so only the key decides
                    // "first", whatever value is stored.
                    if (!map.containsKey(apply))
                    {
                        map.put(apply, item);
                    }
                }
        );

        return ImmutableMap.copyOf(map);
    }

    /**
     * Takes an iterable and converts it to a map.
     */
    @Nonnull
    public static <K, V, W> Map<V, W> mapFirst(
            @Nonnull final Iterable<K> it,
            @NonNull final Function<K, V> keyFn,
            @NonNull final Function<K, W> valueFn
    )
    {
        // First occurrence per key wins. The value function runs for every item, duplicates
        // included, before the key check.
        final Map<V, W> map = Maps.newLinkedHashMap();

        it.forEach(
                item -> {
                    final V keyApply = keyFn.apply(item);
                    final W valueApply = valueFn.apply(item);

                    if (null == keyApply)
                    {
                        throw new IllegalArgumentException(String.format("Key Function resolved to null for: %s", item));
                    }

                    // A null value stored here passes this check but makes ImmutableMap.copyOf
                    // throw at the end.
                    if (!map.containsKey(keyApply))
                    {
                        map.put(keyApply, valueApply);
                    }
                }
        );

        return ImmutableMap.copyOf(map);
    }

    /**
     * Takes an iterable and converts it to a map, when iterating over the source data several times,
     * we will find a key that is already in the resulting map. If this happens, that data is regarded
     * as collision, and the key in the result will be removed.
     */
    @Nonnull
    public static <K, V> Map<V, K> mapWithoutDuplicates(
            @Nonnull final Iterable<K> it,
            @NonNull final Function<K, V> fn
    )
    {
        // handled remembers every key ever seen, and stays filled after an entry is removed. A
        // third or later duplicate therefore finds no entry to put back, and the key stays absent.
        final Set<V> handled = Sets.newHashSet();
        final Map<V, K> map = Maps.newLinkedHashMap();

        it.forEach(
                item -> {
                    final V apply = fn.apply(item);

                    if (null == apply)
                    {
                        throw new IllegalArgumentException(String.format("Key Function resolved to null for: %s", item));
                    }

                    // Example: keys A, B, A, A give {B}. A is removed on its second occurrence and
                    // stays out afterwards.
                    if (!handled.contains(apply))
                    {
                        map.put(apply, item);
                        handled.add(apply);
                    }
                    else
                    {
                        // in this case we clean the map, because we have a duplicate, we will always delete the
                        // respective map entry, this happens also, if we have more then 1 duplicates
                        map.remove(apply);
                    }
                }
        );

        // Only keys that occur exactly once remain, in first-seen order.
        return ImmutableMap.copyOf(map);
    }

    /**
     * Takes an iterable and converts it to a map, when iterating over the source data several times,
     * we will find a key that is already in the resulting map. If this happens, that data is regarded
     * as collision, and the key in the result will be removed.
     */
    @Nonnull
    public static <K, V, W> Map<V, W> mapWithoutDuplicates(
            @Nonnull final Iterable<K> it,
            @NonNull final Function<K, V> keyFn,
            @NonNull final Function<K, W> valueFn
    )
    {
        // handled outlives removal from map, so a key that shows up twice or more is dropped for
        // good.
        final Set<V> handled = Sets.newHashSet();
        final Map<V, W> map = Maps.newLinkedHashMap();

        it.forEach(
                item -> {
                    final V keyApply = keyFn.apply(item);
                    final W valueApply = valueFn.apply(item);

                    if (null == keyApply)
                    {
                        throw new IllegalArgumentException(String.format("Key Function resolved to null for: %s", item));
                    }

                    // The value function has already run for this item, even if it is about to be
                    // discarded as a duplicate.
                    if (!handled.contains(keyApply))
                    {
                        map.put(keyApply, valueApply);
                        handled.add(keyApply);
                    }
                    else
                    {
                        // in this case we clean the map, because we have a duplicate, we will always delete the
                        // respective map entry, this happens also, if we have more then 1 duplicates
                        map.remove(keyApply);
                    }
                }
        );

        return ImmutableMap.copyOf(map);
    }

    /**
     * Transforms an iterable to a multimap using the provided functions.
     */
    @NonNull
    public static <K, V, W> Multimap<K, W> map(@NonNull final Iterable<V> iterable, @NonNull final Function<V, K> keyFn, @NonNull final Function<V, W> valueFn)
    {
        // The builder keeps duplicate keys and values as separate entries. It throws on a null key
        // or a null value.
        final ImmutableMultimap.Builder<K, W> kCollectionMap = ImmutableMultimap.builder();

        iterable.forEach(
                item -> {
                    K keyAsString = keyFn.apply(item);
                    W value = valueFn.apply(item);

                    kCollectionMap.put(keyAsString, value);
                }
        );

        return kCollectionMap.build();
    }

    /**
     * Transforms a multimap to a single tuple2 map for each list using the provided functions.
     */
    @NonNull
    public static <K, V, W> Map<String, Iterable<W>> map(@NonNull final Multimap<K, V> multimap, @NonNull final Function<K, String> keyFn, @NonNull final Function<V, W> valueFn)
    {
        // asMap groups the values per distinct key. Each group is non-empty in a Guava multimap.
        final Map<K, Collection<V>> kCollectionMap = multimap.asMap();

        // ImmutableMap.Builder throws on build if two source keys map to the same string through
        // keyFn.
        final ImmutableMap.Builder<String, Iterable<W>> map = ImmutableMap.builder();

        kCollectionMap.forEach(
                (key, value) -> {

                    final String keyAsString = keyFn.apply(key);
                    final Iterable<W> valuesAsString =
                            value.stream()
                                    .map(valueFn)
                                    .collect(ImmutableList.toImmutableList());

                    map.put(keyAsString, valuesAsString);
                }
        );

        return map.build();
    }

    /**
     * Transforms an iterable to a single tuple2 map using the provided functions.
     */
    @NonNull
    public static <V, K, W> Map<K, W> mapKeyAndValue(@NonNull final Iterable<V> iterable, @NonNull final Function<V, K> keyFn, @NonNull final Function<V, W> valueFn)
    {
        // The builder rejects duplicate keys at build time, unlike mapFirst, which keeps the
        // first.
        final ImmutableMap.Builder<K, W> kCollectionMap = ImmutableMap.builder();

        iterable.forEach(
                item -> {
                    K keyAsString = keyFn.apply(item);
                    W value = valueFn.apply(item);

                    kCollectionMap.put(keyAsString, value);
                }
        );

        return kCollectionMap.build();
    }

    /**
     * Creates a simple map, from the items in the group multimap, where for each key, the count is derived.
     * An empty collection in the source multimap, will simply create a zero count in the target map.
     *
     * @param input input multimap
     *
     * @return the map that contains the count values
     */
    @Nonnull
    public static Map<Long, Integer> transformAsCountFromLong(
            @NonNull final Multimap<Long, Long> input
    )
    {
        // Maps.transformValues returns a lazy view, so the counts follow later changes to the
        // input multimap. The result is not a copy.
        final Map<Long, Collection<Long>> asMap = Multimaps.asMap(input);

        // simply use the tools to extract size from a collection
        return Maps.transformValues(
                asMap,
                Iterables::size
        );
    }

    /**
     * Creates a simple map, from the items in the group multimap, where for each key, the count is derived.
     * An empty collection in the source multimap, will simply create a zero count in the target map.
     *
     * @param input input multimap
     *
     * @return the map that contains the count values
     */
    @Nonnull
    public static Map<String, Integer> transformAsCountFromString(
            @NonNull final Multimap<String, Long> input
    )
    {
        // The result is a live view over the input; sizes are computed on each read.
        final Map<String, Collection<Long>> asMap = Multimaps.asMap(input);

        // simply use the tools to extract size from a collection
        return Maps.transformValues(
                asMap,
                Iterables::size
        );
    }
}
