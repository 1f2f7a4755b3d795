/*
 * Font size choices for printing, resolved from free text through a lookup keyed on each
 * constant's trimmed, lower-cased name.
 */
package de.minerel.erp.service.model.internal.print;

import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

public enum EPrintFontSize {
    DEFAULT,
    SMALLER,
    SMALLEST;

    private final static Map<String, EPrintFontSize> LOOKUP;

    static {
        // Built once when the class loads. ImmutableMap's builder throws on duplicate keys, so two
        // constants whose names lower-case alike would make initialisation fail.
        final ImmutableMap.Builder<String, EPrintFontSize> builder = ImmutableMap.builder();
        for (final EPrintFontSize value : EPrintFontSize.values()) {
            final String key = EPrintFontSize.key(value);
            builder.put(key, value);
        }
        LOOKUP = builder.build();
    }

    @Nonnull
    private static String key(@NonNull final EPrintFontSize item) {
        return key(item.name());
    }

    @Nonnull
    private static String key(@NonNull final String candidate) {
        // Trims and lower-cases so that lookups ignore case and surrounding spaces; for example "
        // Smaller " becomes "smaller" and finds SMALLER.
        return StringUtils.lowerCase(StringUtils.trimToEmpty(candidate));
    }

    @Nonnull
    public static Collection<String> allowedKeys() {
        return LOOKUP.keySet();
    }

    @NonNull
    public static Optional<EPrintFontSize> lookup(@NonNull final String candidate) {
        final String key = key(candidate);
        // Unknown or blank text gives an empty Optional instead of an exception, while a null
        // candidate is rejected by Lombok's @NonNull check.
        return Optional.ofNullable(LOOKUP.get(key));
    }

    @NonNull
    public static EPrintFontSize lookup(@NonNull final String candidate, @NonNull final EPrintFontSize defaultValue) {
        return lookup(candidate).orElse(defaultValue);
    }

}
