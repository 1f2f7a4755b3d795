/*
 * Duration unit for payroll items that resolves free text to a constant. Input is matched
 * case-insensitively and ignoring surrounding whitespace against a map built once at class load.
 * Callers choose between an Optional result, a default value or a validation error. messageCode
 * supplies a translation key per constant.
 */
package de.minerel.erp.service.model.internal.employee.payroll;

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

public enum EDurationType implements Translatable {

    NONE,
    DAY,
    HOUR;

    private static final Map<String, EDurationType> LOOKUP;

    static {
        // Keys are the lower-cased constant names: none, day and hour. ImmutableMap.Builder
        // rejects duplicate keys, so two constants whose names differ only in case would make
        // class initialisation fail.
        final ImmutableMap.Builder<String, EDurationType> builder = ImmutableMap.builder();
        for (final EDurationType value : EDurationType.values()) {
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
    public static EDurationType lookup(@NonNull final String candidate,
                                       @NonNull final EDurationType defaultValue) {
        return lookup(candidate)
                .orElse(defaultValue);
    }

    @NonNull
    public static Optional<EDurationType> lookup(@NonNull final String candidate) {
        // The candidate is normalised exactly like the map keys. For example, " Hour " becomes
        // "hour" and yields HOUR, while a blank string becomes an empty key and yields an empty
        // Optional.
        final String key = key(candidate);
        return Optional.ofNullable(LOOKUP.get(key));
    }

    @Nonnull
    private static String key(@NonNull final EDurationType item) {
        return key(item.name());
    }

    @Nonnull
    private static String key(@NonNull final String candidate) {
        return StringUtils.lowerCase(StringUtils.trimToEmpty(candidate));
    }

    @NonNull
    public static EDurationType lookupFailing(@NonNull final String candidate) {
        final String key = key(candidate);
        final EDurationType payrollItemUnit = LOOKUP.get(key);
        // On an unknown key, the error is built from the field name, the raw untrimmed candidate
        // and a supplier of the allowed keys.
        if (null == payrollItemUnit) {
            throw Validator.throwEnumException(
                    FieldNamesFactory.simpleFieldName(EField.PAYROLL_ITEM_TYPE__DURATION_TYPE),
                    candidate,
                    EDurationType.class, EDurationType::allowedKeys);
        }
        return payrollItemUnit;
    }

    @Override
    @Nonnull
    public String messageCode() {
        // Produces a code such as "enum.payroll_item_type_duration_type.day" for DAY.
        return "enum.payroll_item_type_duration_type." + key(this);
    }

}
