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
 * This enum determines on how a single quotation stage is auto-completed on creation.
 * <br><br>
 *
 * The mode should be set in the general settings and is usually passed by the client
 * to the service methods that create the entity.
 *
 */
public enum EQStageAutoCompleteMode implements Translatable {
    /**
     * Auto-complete is applied to the parent entity and also to the stage, including it's positions.
     * This includes all parties, footer of the quotation as if the user has selected all options though.
     */
    ALL,
    /**
     * Auto-complete is only applied for the stage and the stage's positions if the stage-activity is MEASUREMENT with
     * an active state.
     * Auto-complete will not be applied if the new stages' activity is NAL, REPORT, ACCOUNTING, because the sub-contractors'
     * and back-office's work is a bit special.
     */
    MEASUREMENT_ACTIVE,
    /**
     * Auto-complete is only applied for the stage and the stage's positions if the stage-activity is MEASUREMENT independent
     * of the state of the stage.
     *
     * Auto-complete will not be applied if the new stages' activity is NAL, REPORT, ACCOUNTING, because the sub-contractors'
     * and back-office's work is a bit special.
     */
    MEASUREMENT_ALL,
    /**
     * Only applied if the new stages activity is NAL.
     * The latter will basically instantiate the EPropertySetNAL.
     */
    NAL,
    /**
     * As the REPORT auto-complete mode is only used in the backend, the stage auto-complete
     * mode also provides this.
     * If the new stages' activity is REPORT, auto-complete will be applied. The latter will
     * instantiate EPropertySetReport
     */
    REPORT,
    /**
     * Only applied if the new stages activity is ACCOUNTING.
     */
    ACCOUNTING,
    /**
     * No auto-complete is applied for any stage.
     * This is because the stage is imported from another existing Quotation and an automated
     * completion is not reasonable here.
     */
    IMPORT;

    /**
     * Lookup keys are lowercased constant names, for example "measurement_active".
     */
    private static final Map<String, EQStageAutoCompleteMode> LOOKUP;

    static {
        // The builder rejects duplicate keys, so constant names must not collide once they are
        // lowercased.
        final ImmutableMap.Builder<String, EQStageAutoCompleteMode> builder = ImmutableMap.builder();

        for (final EQStageAutoCompleteMode value : EQStageAutoCompleteMode.values()) {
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
    public static EQStageAutoCompleteMode lookup(@NonNull final String candidate,
            @NonNull final EQStageAutoCompleteMode defaultValue) {
        // An unrecognised or blank candidate returns defaultValue instead of failing.
        return lookup(candidate)
                .orElse(defaultValue);
    }

    @NonNull
    public static Optional<EQStageAutoCompleteMode> lookup(@NonNull final String candidate) {
        final String key = key(candidate);

        return Optional.ofNullable(LOOKUP.get(key));
    }

    @Nonnull
    private static String key(@NonNull final EQStageAutoCompleteMode item) {
        return key(item.name());
    }

    @Nonnull
    private static String key(@NonNull final String candidate) {
        // Null becomes "" and is then lowercased, so surrounding whitespace and letter case never
        // affect matching.
        return StringUtils.lowerCase(StringUtils.trimToEmpty(candidate));
    }

    @Override
    @Nonnull
    public String messageCode() {
        // The message code is built as "enum.stage_autocomplete_mode." followed by the lowercased
        // name, so renaming a constant changes its translation key.
        return "enum.stage_autocomplete_mode." + StringUtils.lowerCase(this.name());
    }
}
