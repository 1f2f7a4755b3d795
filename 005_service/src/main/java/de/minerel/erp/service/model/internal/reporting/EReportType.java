/*
 * Turns free-form text into a report type. The static block builds an immutable table that maps
 * each constant's name, trimmed and lowercased, to the constant. Lookup normalizes the candidate
 * the same way, so " Stage_Burn_Down " resolves to STAGE_BURN_DOWN. An unknown key gives an empty
 * Optional, or the caller's default in the two-argument form.
 */
package de.minerel.erp.service.model.internal.reporting;

import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

public enum EReportType {

    MEASUREMENT_VALUE_SUMS_PER_MONTH,
    MEASUREMENT_WAGE_SUMS_PER_MONTH,
    STAGE_BURN_DOWN;

    /**
     * Filled once in the static block, which runs after the enum constants exist, so values() is
     * complete there.
     */
    private static final Map<String, EReportType> LOOKUP;

    public static @Nonnull
    Iterable<String> allowedKeys() {
        return LOOKUP.keySet();
    }

    static {
        // Guava's builder throws on duplicate keys at build time, so two constants whose names
        // differ only in case would fail class initialization.
        final ImmutableMap.Builder<String, EReportType> builder = ImmutableMap.builder();
        for (final EReportType value : values()) {
            final String key = key(value);
            builder.put(key, value);
        }
        LOOKUP = builder.build();
    }

    public static @NonNull EReportType lookup(@NonNull final String candidate,
                                              @NonNull final EReportType defaultValue) {
        return lookup(candidate).orElse(defaultValue);
    }

    public static @NonNull Optional<EReportType> lookup(@NonNull final String candidate) {
        final String key = key(candidate);

        return Optional.ofNullable(LOOKUP.get(key));
    }

    private static @Nonnull String key(@NonNull final EReportType hint) {
        return key(hint.name());
    }

    /**
     * Trimming before lowercasing makes surrounding whitespace irrelevant, for example
     * "\tMEASUREMENT_VALUE_SUMS_PER_MONTH " becomes "measurement_value_sums_per_month".
     */
    private static @Nonnull String key(@NonNull final String candidate) {
        return StringUtils.lowerCase(StringUtils
                .trimToEmpty(candidate));
    }

}
