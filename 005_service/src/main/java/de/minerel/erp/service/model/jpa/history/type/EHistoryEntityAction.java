/*
 * Lists actions recorded on history rows, each with a dotted lowercase value such as
 * "measurement.copy", and resolves strings to constants through an immutable map from normalized
 * value to constant, built at class load. lookup trims and lowercases the candidate before reading
 * the map, allowedKeys returns the keys in declaration order, and messageCode derives a
 * translation key from the value.
 */
package de.minerel.erp.service.model.jpa.history.type;

import com.google.common.collect.ImmutableMap;

import de.minerel.erp.service.model.internal.message.Translatable;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import lombok.Getter;
import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

public enum EHistoryEntityAction implements Translatable {

    /**
     * A double underscore in a constant name corresponds to the dot in its value:
     * MEASUREMENT_POSITION__DELETE holds "measurement_position.delete".
     */
    NONE("none"),
    MEASUREMENT__CREATE("measurement.create"),
    MEASUREMENT__COPY("measurement.copy"),
    MEASUREMENT__MOVE("measurement.move"),
    MEASUREMENT__IMPORT("measurement.import"),
    MEASUREMENT_POSITION__CREATE("measurement_position.create"),
    MEASUREMENT_POSITION__DELETE("measurement_position.delete"),
    STAGE_POSITION__CREATE("stage_position.create"),
    STAGE_POSITION__DELETE("stage_position.delete");

    private static final Map<String, EHistoryEntityAction> LOOKUP = ImmutableMap.copyOf((Map<String, EHistoryEntityAction>) Stream.of(values())
            .collect(() -> new LinkedHashMap<String, EHistoryEntityAction>(),
                    (map, eEntityClass) -> map.put(key(eEntityClass), eEntityClass), Map::putAll));

    @Getter
    private final String value;

    EHistoryEntityAction(final String value) {
        this.value = value;
    }

    public static @Nonnull Collection<String> allowedKeys() {
        return LOOKUP.keySet();
    }

    /**
     * A null candidate or default fails Lombok's generated null check; an unmatched string returns
     * defaultValue, so "bogus" with NONE gives NONE.
     */
    public static @NonNull EHistoryEntityAction lookup(@NonNull final String candidate, @NonNull final EHistoryEntityAction defaultValue) {
        return lookup(candidate).orElse(defaultValue);
    }

    public static @NonNull Optional<EHistoryEntityAction> lookup(@NonNull final String candidate) {
        final String key = key(candidate);
        final EHistoryEntityAction eEntityClass = LOOKUP.get(key);
        return Optional.ofNullable(eEntityClass);
    }

    private static @Nonnull String key(@NonNull final EHistoryEntityAction eEntityClass) {
        return key(eEntityClass.getValue());
    }

    private static @Nonnull String key(@NonNull final String candidate) {
        return StringUtils.lowerCase(StringUtils.trimToEmpty(candidate));
    }

    @Override
    public @Nonnull String messageCode() {
        // Built from the normalized value rather than the name, so STAGE_POSITION__CREATE yields
        // "enum.history_entity_action.stage_position.create".
        return "enum.history_entity_action." + key(this);
    }
}
