/*
 * Six sort orders for entities, parsed from case-insensitive text. The static block maps each
 * trimmed, lower-cased constant name to its constant. The two lookup methods read that map and
 * return either an Optional or a fallback default. lookupFailing turns an unknown key into a
 * validation exception that names the dashboard sort field and lists the allowed keys.
 */
package de.minerel.erp.service.model.internal.quotation;

import com.google.common.collect.ImmutableMap;

import de.minerel.erp.service.model.internal.fieldname.EField;
import de.minerel.erp.service.model.internal.fieldname.FieldNamesFactory;
import de.minerel.erp.service.service.validator.Validator;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

public enum EEntitySort {
    ID_ASC,
    ID_DESC,
    STAGE_NUMBER_DESC,
    ENTITY_STATE_ASC,
    SUBMISSION_DATE_TIME_ASC,
    PLANNED_SUBMISSION_DATE_ASC;

    private static final Map<String, EEntitySort> LOOKUP;

    static {
        // The keys are built after the constants exist, for example "stage_number_desc" for
        // STAGE_NUMBER_DESC.
        final ImmutableMap.Builder<String, EEntitySort> builder = ImmutableMap.builder();

        for (final EEntitySort value : EEntitySort.values()) {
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
    public static EEntitySort lookup(@NonNull final String candidate, @NonNull final EEntitySort defaultValue) {
        // Falls back to defaultValue for any key that is not in the map. Blank input counts as
        // unknown because it is trimmed to "".
        return lookup(candidate)
                .orElse(defaultValue);
    }

    @NonNull
    public static Optional<EEntitySort> lookup(@NonNull final String candidate) {
        // Input is trimmed and lower-cased, so "  ID_Desc " resolves to ID_DESC. A null candidate
        // is rejected with NullPointerException by Lombok's check.
        final String key = key(candidate);

        return Optional.ofNullable(LOOKUP.get(key));
    }

    @NonNull
    public static EEntitySort lookupFailing(@NonNull final String candidate) {
        // Unlike the defaulting lookup, an unknown key must not pass silently here.
        final Optional<EEntitySort> candidateEnum = lookup(candidate);
        if (candidateEnum.isEmpty()) {
            // The result of throwEnumException is thrown, so this branch never reaches get(). The
            // allowed keys are passed as a supplier, so they are only read when the exception is
            // built.
            throw Validator.throwEnumException(FieldNamesFactory.simpleFieldName(EField.QENTITY__DASHBOARD__SORT), candidate, EEntitySort.class,
                    EEntitySort::allowedKeys);
        }

        // Safe only because the empty case has already left the method.
        return candidateEnum.get();
    }

    @Nonnull
    private static String key(@NonNull final EEntitySort item) {
        return key(item.name());
    }

    @Nonnull
    private static String key(@NonNull final String candidate) {
        return StringUtils.lowerCase(StringUtils.trimToEmpty(candidate));
    }

}
