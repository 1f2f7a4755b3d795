/*
 * Lists the end-of-day modes and parses them from text regardless of case or surrounding
 * whitespace. A static map, built once from the lower-cased constant names, serves lookup, which
 * returns an Optional or falls back to a given default. The same map serves allowedKeys, which
 * exposes the accepted spellings.
 */
package de.minerel.erp.service.model.internal.invoice;

import com.google.common.collect.ImmutableMap;

import de.minerel.erp.service.model.internal.message.Translatable;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

public enum EEndOfDayType implements Translatable {
    NONE,
    DAY,
    MONTH;

    private static final Map<String, EEndOfDayType> LOOKUP;

    static {

        ImmutableMap.Builder<String, EEndOfDayType> builder = ImmutableMap.builder();

        for (EEndOfDayType value : values()) {
            String key = key(value);
            builder.put(key, value);
        }

        LOOKUP = builder.build();
    }

    @Nonnull
    public static Collection<String> allowedKeys() {
        return LOOKUP.keySet();
    }

    @NonNull
    public static EEndOfDayType lookup(@NonNull final String candidate, @NonNull final EEndOfDayType defaultValue) {
        return EEndOfDayType.lookup(candidate).orElse(defaultValue);
    }

    @NonNull
    public static Optional<EEndOfDayType> lookup(@NonNull final String candidate) {
        final String key = key(candidate);
        return Optional.ofNullable(LOOKUP.get(key));
    }

    @Nonnull
    private static String key(@NonNull final EEndOfDayType item) {
        return key(item.name());
    }

    @Nonnull
    private static String key(@NonNull final String candidate) {
        // Trims, then lower-cases, so " Month " becomes "month" and matches MONTH, while an
        // unknown word yields an empty Optional.
        return StringUtils.lowerCase(StringUtils.trimToEmpty(candidate));
    }

    @Override
    @Nonnull
    public String messageCode() {
        // Uses the upper-case constant name, e.g. enum.end_of_day_type.DAY, not the lower-case
        // lookup key.
        return "enum.end_of_day_type." + this.name();
    }
}
