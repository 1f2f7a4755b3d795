/*
 * Resolves strings to the two history item kinds by their lowercase constant name, using an
 * immutable map built at class load in declaration order. Unlike the other enums here it has no
 * value field and no message code.
 */
package de.minerel.erp.service.model.jpa.history.type;

import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

public enum EHistoryItemType {

    ATTRIBUTE_VALUE,
    COMMENT;

    private static final Map<String, EHistoryItemType> LOOKUP = ImmutableMap.copyOf((Map<String, EHistoryItemType>) Stream.of(values())
            .collect(() -> new LinkedHashMap<String, EHistoryItemType>(),
                    (map, eEntityClass) -> map.put(key(eEntityClass), eEntityClass), Map::putAll));

    public static @Nonnull Collection<String> allowedKeys() {
        return LOOKUP.keySet();
    }

    public static @NonNull EHistoryItemType lookup(@NonNull final String candidate, @NonNull final EHistoryItemType defaultValue) {
        return lookup(candidate).orElse(defaultValue);
    }

    /**
     * Input is trimmed and lowercased first, so "Comment " returns COMMENT.
     */
    public static @NonNull Optional<EHistoryItemType> lookup(@NonNull final String candidate) {
        final String key = key(candidate);
        final EHistoryItemType eEntityClass = LOOKUP.get(key);
        return Optional.ofNullable(eEntityClass);
    }

    /**
     * The key comes from name(), so the keys are "attribute_value" and "comment", and renaming a
     * constant changes which strings resolve.
     */
    private static @Nonnull String key(@NonNull final EHistoryItemType eEntityClass) {
        return key(eEntityClass.name());
    }

    private static @Nonnull String key(@NonNull final String candidate) {
        return StringUtils.lowerCase(StringUtils.trimToEmpty(candidate));
    }
}
