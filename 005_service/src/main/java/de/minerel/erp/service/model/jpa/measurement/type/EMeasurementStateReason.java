/*
 * Enumerates seven constants and resolves free text to one of them through an immutable map keyed
 * by the trimmed, lower-cased constant name, built once in the static block. lookup returns an
 * Optional, its two-argument form substitutes a default, and lookupFailing passes unmatched text
 * to Validator. messageCode reuses the same key, so parsing and translation codes share one
 * spelling.
 */
package de.minerel.erp.service.model.jpa.measurement.type;

import com.google.common.collect.ImmutableMap;

import de.minerel.erp.service.model.internal.fieldname.EField;
import de.minerel.erp.service.model.internal.fieldname.FieldNamesFactory;
import de.minerel.erp.service.model.internal.message.Translatable;
import de.minerel.erp.service.service.validator.Validator;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

/**
 * Measurement State Reason
 */
@SuppressWarnings({ "PMD.FieldNamingConventions", "PMD.ShortVariable", "UnnecessaryFullyQualifiedName" })
public enum EMeasurementStateReason implements Translatable {

    UNKNOWN,
    COPY,
    ACCOUNTING,
    PSS,
    USER,
    XLS_UPLOAD,
    SYNC
    ;

    // Keys are the lower-cased names, for example "xls_upload" for XLS_UPLOAD; build() fails if
    // two keys coincide.
    private static final Map<String, EMeasurementStateReason> LOOKUP;

    static {
        final ImmutableMap.Builder<String, EMeasurementStateReason> builder
                = ImmutableMap.<String, EMeasurementStateReason>builder();

        for (final EMeasurementStateReason value : EMeasurementStateReason.values()) {
            final String key = EMeasurementStateReason.key(value);
            builder.put(key, value);
        }

        LOOKUP = builder.build();
    }

    @Nonnull
    public static Collection<String> allowedKeys() {
        return EMeasurementStateReason.LOOKUP.keySet();
    }

    @NonNull
    public static EMeasurementStateReason lookup(@NonNull final String candidate, @NonNull final EMeasurementStateReason defaultValue) {
        return EMeasurementStateReason.lookup(candidate)
                                      .orElse(defaultValue);
    }

    @NonNull
    public static Optional<EMeasurementStateReason> lookup(@NonNull final String candidate) {
        // " Sync " normalises to "sync" and finds SYNC; unmatched text yields an empty Optional
        // rather than an exception.
        final String key = EMeasurementStateReason.key(candidate);
        return Optional.ofNullable(EMeasurementStateReason.LOOKUP.get(key));
    }

    @NonNull
    public static EMeasurementStateReason lookupFailing(@NonNull final String candidate) {
        // Reads LOOKUP directly; the raw candidate, not its key, goes into the error together with
        // a supplier of allowedKeys.
        final String key = EMeasurementStateReason.key(candidate);
        final EMeasurementStateReason measurementState = EMeasurementStateReason.LOOKUP.get(key);
        if (null == measurementState) {
            // reported under the measurement state field name
            throw Validator.throwEnumException(FieldNamesFactory.simpleFieldName(EField.MEASUREMENT_STATE),
                                               candidate,
                                               EMeasurementStateReason.class,
                                               EMeasurementStateReason::allowedKeys);
        }
        return measurementState;
    }

    @Nonnull
    private static String key(@NonNull final EMeasurementStateReason value) {
        return EMeasurementStateReason.key(value.name());
    }

    @Nonnull
    private static String key(@NonNull final String candidate) {
        return StringUtils.lowerCase(StringUtils.trimToEmpty(candidate));
    }

    @Nonnull
    @Override
    public String messageCode() {
        // For example XLS_UPLOAD yields "enum.measurement_state_reason.xls_upload".
        return "enum.measurement_state_reason." + EMeasurementStateReason.key(this);
    }

    @Nonnull
    public String key() {
        return EMeasurementStateReason.key(this);
    }
}
