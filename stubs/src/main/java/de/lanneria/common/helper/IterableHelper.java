/*
 * Stands in for the iterable helper of the shared library de.lanneria.common, which can't be had here.
 */
package de.lanneria.common.helper;

import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.annotation.Nonnull;

import lombok.NonNull;

public final class IterableHelper {

    private IterableHelper() {
    }

    @Nonnull
    public static <T> Stream<T> stream(@NonNull final Iterable<T> iterable) {
        return StreamSupport.stream(iterable.spliterator(), false);
    }

    /**
     * Sum of the values; an empty iterable gives 0.
     */
    public static float sum(@NonNull final Iterable<Float> values) {
        float sum = 0f;
        for (final Float value : values) {
            sum += value;
        }
        return sum;
    }
}
