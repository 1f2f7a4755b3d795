/*
 * Names the four kinds of recorded change and resolves strings to them by a lowercase value,
 * through an immutable map built at class load. lookup trims and lowercases the candidate and
 * falls back to an empty Optional or the given default; allowedKeys returns "note", "create",
 * "update" and "delete" in that order.
 */
package de.minerel.erp.service.model.jpa.history.type;

import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import lombok.Getter;
import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

public enum EHistoryOperation {

    NOTE("note"),
    CREATE("create"),
    UPDATE("update"),
    DELETE("delete");

    private static final Map<String, EHistoryOperation> LOOKUP = ImmutableMap.copyOf((Map<String, EHistoryOperation>) Stream.of(values())
            .collect(() -> new LinkedHashMap<String, EHistoryOperation>(),
                    (map, eEntityClass) -> map.put(key(eEntityClass), eEntityClass), Map::putAll));

    @Getter
    private final String value;

    EHistoryOperation(final String value) {
        this.value = value;
    }

    public static @Nonnull Collection<String> allowedKeys() {
        return LOOKUP.keySet();
    }

    /**
     * For example lookup(" UPDATE", NOTE) returns UPDATE and lookup("rename", NOTE) returns NOTE;
     * a null argument fails Lombok's null check.
     */
    public static @NonNull EHistoryOperation lookup(@NonNull final String candidate, @NonNull final EHistoryOperation defaultValue) {
        return lookup(candidate).orElse(defaultValue);
    }

    public static @NonNull Optional<EHistoryOperation> lookup(@NonNull final String candidate) {
        final String key = key(candidate);
        final EHistoryOperation eEntityClass = LOOKUP.get(key);
        return Optional.ofNullable(eEntityClass);
    }

    /**
     * Each value equals the lowercase constant name, so keying by value or by name gives the same
     * map here.
     */
    private static @Nonnull String key(@NonNull final EHistoryOperation eEntityClass) {
        return key(eEntityClass.getValue());
    }

    private static @Nonnull String key(@NonNull final String candidate) {
        return StringUtils.lowerCase(StringUtils.trimToEmpty(candidate));
    }
}
