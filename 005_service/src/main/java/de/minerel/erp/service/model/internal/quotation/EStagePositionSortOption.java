/*
 * Sort options for stage positions, looked up from free text without regard to case or surrounding
 * whitespace. A static block maps each constant's normalised name to the constant in an immutable
 * map. Both lookup methods normalise the candidate the same way before querying that map, so keys
 * and candidates always compare in one form.
 */
package de.minerel.erp.service.model.internal.quotation;

import com.google.common.collect.ImmutableMap;

import de.minerel.erp.service.model.internal.message.Translatable;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

public enum EStagePositionSortOption implements Translatable {
    NONE, AUTOMATIC, MANUAL;
    private static final Map<String, EStagePositionSortOption> LOOKUP;

    static {
        // Built once at class load; adding a constant adds its lowercase name as a key
        // automatically.
        final ImmutableMap.Builder<String, EStagePositionSortOption> builder = ImmutableMap.builder();
        for (final EStagePositionSortOption value : EStagePositionSortOption.values()) {
            final String key = key(value);
            builder.put(key, value);
        }
        LOOKUP = builder.build();
    }

    @Nonnull
    public static Collection<String> allowedKeys() {
        // Returns the normalised keys, here none, automatic and manual.
        return LOOKUP.keySet();
    }

    public static @NonNull EStagePositionSortOption lookup(@NonNull final String candidate, @NonNull final EStagePositionSortOption defaultValue) {
        // Falls back to defaultValue whenever the normalised candidate matches no key, for example
        // "sorted".
        return lookup(candidate).orElse(defaultValue);
    }

    public static @NonNull Optional<EStagePositionSortOption> lookup(@NonNull final String candidate) {
        final String key = key(candidate);
        return Optional.ofNullable(LOOKUP.get(key));
    }

    @Nonnull
    private static String key(@NonNull final EStagePositionSortOption item) {
        return key(item.name());
    }

    @Nonnull
    private static String key(@NonNull final String candidate) {
        // Trims, then lowercases, so " Manual " becomes "manual" and matches MANUAL.
        return StringUtils.lowerCase(StringUtils.trimToEmpty(candidate));
    }

    @Override
    @Nonnull
    public String messageCode() {
        // Builds the code from the lowercase constant name, for example
        // enum.stage_position_sort_option.automatic for AUTOMATIC.
        return "enum.stage_position_sort_option." + StringUtils.lowerCase(this.name());
    }
}
