package de.minerel.erp.service.model.internal.quotation;

import com.google.common.collect.ImmutableMap;

import de.minerel.erp.service.model.internal.message.Translatable;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

/**
 * This enum determines on how a quotation entity is auto-completed.
 * <br><br>
 * The mode should be set in the general settings and is usually passed by the client
 * to the service methods that create the entity.
 *
 */
public enum EQEntityAutoCompleteMode implements Translatable {
    /**
     * Auto-complete is applied to everything.
     * This includes all stages including their positions, all parties, footer etc.
     */
    ALL,
    /**
     * Auto-complete is only applied to the quotation entity, the single measurement-stage and positions.
     * This should be used/interpreted when REPORT-stages are needed.
     */
    REPORT;

    /**
     * The lookup map is keyed by the lowercased constant name, for example "all" or "report".
     */
    private static final Map<String, EQEntityAutoCompleteMode> LOOKUP;

    static {
        // Names must stay unique after lowercasing, or building the map fails during class
        // initialisation.
        final ImmutableMap.Builder<String, EQEntityAutoCompleteMode> builder = ImmutableMap.builder();

        for (final EQEntityAutoCompleteMode value : EQEntityAutoCompleteMode.values()) {
            final String key = key(value);

            builder.put(key, value);
        }

        LOOKUP = builder.build();
    }

    @Nonnull
    public static Collection<String> allowedKeys() {
        return LOOKUP.keySet();
    }

    @NonNull
    public static EQEntityAutoCompleteMode lookup(@NonNull final String candidate,
            @NonNull final EQEntityAutoCompleteMode defaultValue) {
        // A candidate that is unknown or blank after trimming falls back to defaultValue.
        return lookup(candidate)
                .orElse(defaultValue);
    }

    @NonNull
    public static Optional<EQEntityAutoCompleteMode> lookup(@NonNull final String candidate) {
        final String key = key(candidate);

        return Optional.ofNullable(LOOKUP.get(key));
    }

    @Nonnull
    private static String key(@NonNull final EQEntityAutoCompleteMode item) {
        return key(item.name());
    }

    @Nonnull
    private static String key(@NonNull final String candidate) {
        // Trimming and lowercasing make " ALL " and "all" resolve to the same constant.
        return StringUtils.lowerCase(StringUtils.trimToEmpty(candidate));
    }

    @Override
    @Nonnull
    public String messageCode() {
        // The message code is built from the lowercased name, for example
        // "enum.entity_autocomplete_mode.report". Renaming a constant therefore changes its
        // translation key.
        return "enum.entity_autocomplete_mode." + StringUtils.lowerCase(this.name());
    }
}
