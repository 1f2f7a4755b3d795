/*
 * Enumerates two constants, each holding a lower-case string value. Text resolves through an
 * immutable map keyed by the trimmed, lower-cased value, built in the static block once the
 * constants exist. lookup returns an Optional, its two-argument form substitutes a default, and
 * lookupFailing passes unmatched text to Validator under the view-type field name. messageCode
 * appends the raw value to a fixed prefix.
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

import lombok.Getter;
import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings({ "PMD.FieldNamingConventions", "PMD.ShortVariable", "UnnecessaryFullyQualifiedName" })
public enum EMeasurementViewType implements Translatable {
    
    STANDARD("standard"),
    TRANSPOSED("transposed");
    
    @Getter
    private final String value;
    
    // Holds "standard" and "transposed"; build() rejects duplicates, so two values equal after
    // lower-casing would fail class initialisation.
    private static final Map<String, EMeasurementViewType> LOOKUP;
    
    static {
        final ImmutableMap.Builder<String, EMeasurementViewType> builder
                = ImmutableMap.<String, EMeasurementViewType>builder();

        for (final EMeasurementViewType value : values()) {
            final String key = key(value);
            builder.put(key, value);
        }
        LOOKUP = builder.build();
    }
    
    EMeasurementViewType(@NonNull final String value) {
        this.value = value;
    }
    
    @Nonnull
    public static Collection<String> allowedKeys() {
        return LOOKUP.keySet();
    }
    
    @NonNull
    public static EMeasurementViewType lookup(@NonNull final String candidate
            , @NonNull final EMeasurementViewType defaultValue) {
        return lookup(candidate)
                .orElse(defaultValue);
    }
    
    @NonNull
    public static Optional<EMeasurementViewType> lookup(@NonNull final String candidate) {
        // "Transposed" becomes "transposed" and finds TRANSPOSED; anything else yields an empty
        // Optional.
        final String key = key(candidate);
        return Optional.ofNullable(LOOKUP.get(key));
    }
    
    @NonNull
    public static EMeasurementViewType lookupFailing(@NonNull final String candidate) {
        // Uses the Optional lookup, so the same normalisation applies, and the raw candidate is
        // what gets reported.
        final Optional<EMeasurementViewType> measurementViewTypeCandidate = lookup(candidate);
        if (measurementViewTypeCandidate.isEmpty()) {
            throw Validator.throwEnumException(FieldNamesFactory.simpleFieldName(EField.MEASUREMENT_VIEW_TYPE),
                                               candidate,
                                               EMeasurementViewType.class,
                                               EMeasurementViewType::allowedKeys);
        }
        return measurementViewTypeCandidate.get();
    }
    
    @Nonnull
    private static String key(@NonNull final EMeasurementViewType item) {
        return key(item.getValue());
    }
    
    @Nonnull
    private static String key(@NonNull final String candidate) {
        return StringUtils.lowerCase(StringUtils.trimToEmpty(candidate));
    }

    @Nonnull
    @Override
    public String messageCode() {
        // For example STANDARD yields "enum.measurement_view_type.standard".
        return "enum.measurement_view_type." + value;
    }
}
