/*
 * Base for calculators that hold a fixed set of ECalculatorProperty flags, tested by hasProperty,
 * and an integer ordering.
 */
package de.minerel.erp.service.service.calculator;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import lombok.NonNull;

public abstract class Calculator {

    private final Iterable<ECalculatorProperty> properties;
    private final int ordering;

    /**
     * Copies properties into an ImmutableSet, so duplicates collapse and later changes to the
     * caller's collection are not seen. A null element makes the copy throw.
     */
    protected Calculator(final @NonNull Iterable<ECalculatorProperty> properties, final int ordering) {

        this.properties = ImmutableSet.copyOf(properties);
        this.ordering = ordering;
    }

    public boolean hasProperty(final @NonNull ECalculatorProperty property) {

        return Iterables.contains(this.properties, property);
    }

    public Iterable<ECalculatorProperty> getProperties() {
        return properties;
    }

    public int getOrdering() {
        return ordering;
    }
}
