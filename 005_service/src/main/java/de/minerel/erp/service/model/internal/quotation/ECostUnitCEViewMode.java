/*
 * Two view modes that can be parsed from free text and chosen from a stage type. The static block
 * builds an immutable map from each constant's normalized name to the constant. The lookup methods
 * normalize the candidate the same way and read that map, either as an Optional or with a fallback
 * default. modesForMeasurement maps a stage type to the set of modes it allows.
 */
package de.minerel.erp.service.model.internal.quotation;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import de.minerel.erp.service.model.jpa.quotation.EQStageType;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

public enum ECostUnitCEViewMode {
    COMMISSION__COST_UNIT_CE,
    COMMISSION;

    private static final Map<String, ECostUnitCEViewMode> LOOKUP;

    static {
        // The constants are created before this block runs, so values() is complete here.
        // ImmutableMap rejects duplicate keys when build() is called.
        final ImmutableMap.Builder<String, ECostUnitCEViewMode> builder = ImmutableMap.builder();

        for (final ECostUnitCEViewMode value : ECostUnitCEViewMode.values()) {
            // Keys are trimmed, lower-cased names, for example "commission__cost_unit_ce" and
            // "commission".
            final String key = key(value);

            builder.put(key, value);
        }

        LOOKUP = builder.build();
    }

    @Nonnull
    public static Collection<String> allowedKeys() {
        // The returned key set is part of the immutable map and cannot be changed.
        return LOOKUP.keySet();
    }

    @NonNull
    public static ECostUnitCEViewMode lookup(@NonNull final String candidate,
            @NonNull final ECostUnitCEViewMode defaultValue) {
        // An unknown or blank candidate yields defaultValue. For example, "foo" with default
        // COMMISSION returns COMMISSION.
        return lookup(candidate)
                .orElse(defaultValue);
    }

    @NonNull
    public static Optional<ECostUnitCEViewMode> lookup(@NonNull final String candidate) {
        // The candidate is normalized the same way as the map keys, so " Commission " finds
        // COMMISSION. An empty string becomes "", which matches nothing and gives an empty
        // Optional. Lombok's @NonNull makes a null candidate throw NullPointerException.
        final String key = key(candidate);

        return Optional.ofNullable(LOOKUP.get(key));
    }

    @Nonnull
    private static String key(@NonNull final ECostUnitCEViewMode item) {
        return key(item.name());
    }

    @Nonnull
    private static String key(@NonNull final String candidate) {
        return StringUtils.lowerCase(StringUtils.trimToEmpty(candidate));
    }

    /**
     * Convenience method that delivers all possible view modes
     * for a quotation-/commission-measurement.
     *
     * @param stageType The type of the stage.
     * @return An iterable over the modes that can be created from the given stage type.
     */
    @Nonnull
    public static Iterable<ECostUnitCEViewMode> modesForMeasurement(@NonNull final EQStageType stageType) {
        // A plain COMMISSION stage allows only COMMISSION. The cost-unit stage allows both modes,
        // in the order shown, which ImmutableSet keeps. Any other stage type gets an empty set.
        if (stageType == EQStageType.COMMISSION) {
            return ImmutableSet.of(COMMISSION);
        } else if (stageType == EQStageType.COMMISSION__COST_UNIT__CE) {
            return ImmutableSet.of(COMMISSION__COST_UNIT_CE, COMMISSION);
        } else {
            return ImmutableSet.of();
        }
    }

}
