/*
 * Parses a mode from free text, ignoring case and surrounding whitespace: a map built once at
 * class load keys each constant by its trimmed lower-case name, and lookup falls back to the
 * caller's default when no key matches.
 */
package de.minerel.erp.service.model.internal.user;

import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

/**
 * Which users a user autocomplete offers.
 */
public enum EAutoCompleteMode {

    ALL,
    PAYROLL_MONTH,
    ALL_ACTIVE_AT,
    ALL_ACTIVE_AT_DATE,
    ALL_ACTIVE_IN_DATE_RANGE;

    private static final Map<String, EAutoCompleteMode> LOOKUP;

    static {
        final ImmutableMap.Builder<String, EAutoCompleteMode> builder = ImmutableMap.builder();
        for (final EAutoCompleteMode value : values()) {
            builder.put(key(value.name()), value);
        }
        LOOKUP = builder.build();
    }

    @NonNull
    public static EAutoCompleteMode lookup(@NonNull final String candidate, @NonNull final EAutoCompleteMode defaultValue) {
        // Example: " All_Active_At " keys to all_active_at and yields ALL_ACTIVE_AT; "all active
        // at" misses and returns the default; a null argument fails Lombok's null check.
        return Optional.ofNullable(LOOKUP.get(key(candidate))).orElse(defaultValue);
    }

    @Nonnull
    private static String key(@NonNull final String candidate) {
        return StringUtils.lowerCase(StringUtils.trimToEmpty(candidate));
    }
}
