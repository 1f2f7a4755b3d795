/*
 * Parses text search-mode keys into constants and gives each constant a message code. The static
 * block indexes every constant by its value after the same trim and lower-case step that lookup
 * applies to input, so matching ignores surrounding whitespace and case.
 */
package de.minerel.erp.service.model.internal;

import com.google.common.collect.ImmutableMap;

import de.minerel.erp.service.model.internal.message.Translatable;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

public enum EStringSearchFilterType implements Translatable {

    ALL("all"),
    EQ("eq"),
    STARTS_WITH("starts_with"),
    ENDS_WITH("ends_with"),
    CONTAINS("contains");

    /**
     * ImmutableMap keeps declaration order for allowedKeys, and its builder fails on a repeated
     * key, so no two values may normalise to the same string.
     */
    private static final Map<String, EStringSearchFilterType> LOOKUP;

    static {
        ImmutableMap.Builder<String, EStringSearchFilterType> builder = ImmutableMap.builder();
        for (EStringSearchFilterType value : EStringSearchFilterType.values()) {
            String key = key(value);
            builder.put(key, value);
        }
        LOOKUP = builder.build();
    }

    private final String value;

    EStringSearchFilterType(@NonNull final String value) {
        this.value = value;
    }

    @Nonnull
    public static Collection<String> allowedKeys() {
        return LOOKUP.keySet();
    }

    @NonNull
    public static EStringSearchFilterType lookup(@NonNull final String candidate, @NonNull final EStringSearchFilterType defaultValue) {
        EStringSearchFilterType result = lookup(candidate)
                .orElse(defaultValue);
        return result;
    }

    @NonNull
    public static Optional<EStringSearchFilterType> lookup(@NonNull final String candidate) {
        String key = key(candidate);
        return Optional.ofNullable(LOOKUP.get(key));
    }

    @Nonnull
    private static String key(@NonNull final EStringSearchFilterType item) {
        return key(item.getValue());
    }

    @Nonnull
    private static String key(@NonNull final String candidate) {
        return StringUtils.lowerCase(StringUtils.trimToEmpty(candidate));
    }

    @Override
    @Nonnull
    public String messageCode() {
        return "enum.string_search_filter." + this.value;
    }

    public String getValue() {
        return this.value;
    }

}
