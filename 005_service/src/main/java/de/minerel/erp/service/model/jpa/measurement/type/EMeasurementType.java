/*
 * Enumerates three constants, each holding a lower-case string value, and resolves text to one of
 * them through an immutable map keyed by that value after trimming and lower-casing. The key comes
 * from the value, not the constant name, so renaming a constant leaves parsing and message codes
 * unchanged, while editing a value changes both. The two-argument lookup and lookupFailing both
 * delegate to the Optional lookup. The two PSS sets split the three constants between them.
 */
package de.minerel.erp.service.model.jpa.measurement.type;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import de.minerel.erp.service.model.internal.fieldname.EField;
import de.minerel.erp.service.model.internal.fieldname.FieldNamesFactory;
import de.minerel.erp.service.model.internal.message.Translatable;
import de.minerel.erp.service.service.validator.Validator;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;

import lombok.Getter;
import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings({ "PMD.FieldNamingConventions", "PMD.ShortVariable", "UnnecessaryFullyQualifiedName" })
public enum EMeasurementType implements Translatable {

    NONE("none"),
    PARTIAL("partial"),
    MAIN("main");

    @Getter
    private final String value;

    // Holds "none", "partial" and "main"; build() would reject two values equal after
    // lower-casing.
    private static final Map<String, EMeasurementType> LOOKUP;

    static {
        final ImmutableMap.Builder<String, EMeasurementType> builder = ImmutableMap.<String, EMeasurementType>builder();
        for (final EMeasurementType value : EMeasurementType.values()) {
            final String key = EMeasurementType.key(value);
            builder.put(key, value);
        }
        LOOKUP = builder.build();
    }

    EMeasurementType(@NonNull final String value) {
        this.value = value;
    }

    @Nonnull
    public static Collection<String> allowedKeys() {
        return EMeasurementType.LOOKUP.keySet();
    }

    @NonNull
    public static EMeasurementType lookup(@NonNull final String candidate, @NonNull final EMeasurementType defaultValue) {
        return EMeasurementType.lookup(candidate)
                               .orElse(defaultValue);
    }

    @NonNull
    public static Optional<EMeasurementType> lookup(@NonNull final String candidate) {
        // " MAIN " trims to "MAIN", lower-cases to "main" and returns MAIN.
        final String key = EMeasurementType.key(candidate);
        return Optional.ofNullable(EMeasurementType.LOOKUP.get(key));
    }

    @NonNull
    public static EMeasurementType lookupFailing(@NonNull final String candidate) {
        // Going through the Optional lookup keeps the normalisation identical, while the raw
        // candidate is what gets reported.
        final Optional<EMeasurementType> measurementTypeCandidate = EMeasurementType.lookup(candidate);
        if (measurementTypeCandidate.isEmpty()) {
            throw Validator.throwEnumException(FieldNamesFactory.simpleFieldName(EField.MEASUREMENT_TYPE),
                                               candidate,
                                               EMeasurementType.class,
                                               EMeasurementType::allowedKeys);
        }
        return measurementTypeCandidate.get();
    }

    @Nonnull
    private static String key(@NonNull final EMeasurementType item) {
        return EMeasurementType.key(item.getValue());
    }

    @Nonnull
    private static String key(@NonNull final String candidate) {
        return StringUtils.lowerCase(StringUtils.trimToEmpty(candidate));
    }

    @Nonnull
    @Override
    public String messageCode() {
        // Appends the raw value rather than the normalised key; for the current lower-case values
        // both agree, for example "enum.measurement_type.partial".
        return "enum.measurement_type." + this.value;
    }

    // Holds the members not in ALLOW_FURTHER_PSS_MEASUREMENT_TYPES.
    public static final Set<EMeasurementType> PREVENT_FURTHER_PSS_MEASUREMENT_TYPES = ImmutableSet.of(
            MAIN
    );

    public static final Set<EMeasurementType> ALLOW_FURTHER_PSS_MEASUREMENT_TYPES = ImmutableSet.of(
            NONE,
            PARTIAL
    );
}
