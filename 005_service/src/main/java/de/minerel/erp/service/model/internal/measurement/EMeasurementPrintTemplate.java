/*
 * Print template names with tolerant parsing. The static block maps each constant's trimmed,
 * lower-cased name to the constant. Lookup normalises the candidate the same way, so " Grouped "
 * resolves to GROUPED. Unmatched strings give an empty Optional or the caller's default.
 */
package de.minerel.erp.service.model.internal.measurement;

import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

public enum EMeasurementPrintTemplate {

    UNKNOWN, STANDARD, GROUPED, TRANSPOSED, PRELIMINARY;

    /**
     * Lookup map for case-insensitive comparison ignoring surrounding whitespace.
     */
    private static final Map<String, EMeasurementPrintTemplate> LOOKUP;

    static {
        final ImmutableMap.Builder<String, EMeasurementPrintTemplate> builder = ImmutableMap.builder();
        for (final EMeasurementPrintTemplate value : values()) {
            // Keys come from name(), not toString(), so the overridden toString below does not
            // affect parsing.
            final String key = key(value);
            builder.put(key, value);
        }
        LOOKUP = builder.build();
    }

    @Nonnull
    public static Collection<String> allowedKeys() {
        // Yields the normalised keys, for example "standard" and "preliminary", including
        // "unknown".
        return LOOKUP.keySet();
    }

    @NonNull
    public static EMeasurementPrintTemplate lookup(@NonNull final String candidate, @NonNull final EMeasurementPrintTemplate defaultValue) {
        // UNKNOWN is an ordinary map entry, so the input "unknown" returns UNKNOWN rather than
        // defaultValue.
        return lookup(candidate).orElse(defaultValue);
    }

    @NonNull
    public static Optional<EMeasurementPrintTemplate> lookup(@NonNull final String candidate) {
        final String key = key(candidate);
        return Optional.ofNullable(LOOKUP.get(key));
    }

    @Nonnull
    private static String key(@NonNull final EMeasurementPrintTemplate item) {
        return key(item.name());
    }

    @Nonnull
    private static String key(@NonNull final String candidate) {
        // Map keys and candidates go through this same trim-and-lowercase step, which keeps them
        // comparable.
        final String trimToEmpty = StringUtils.trimToEmpty(candidate);
        return StringUtils.lowerCase(trimToEmpty);
    }

    @Override
    public String toString() {
        // For example, GROUPED prints as "EMeasurementPrintTemplate.GROUPED", a string that lookup
        // would not match.
        return "EMeasurementPrintTemplate." + name();
    }
}
