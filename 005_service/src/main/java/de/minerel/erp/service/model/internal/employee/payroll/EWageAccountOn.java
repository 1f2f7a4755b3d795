/*
 * Setting for what a wage is accounted on: none, per day or per month. Text is resolved to a
 * constant case-insensitively and ignoring surrounding whitespace through a map built once at
 * class load. Callers choose an Optional result, a fallback value, or a validation error that
 * lists the accepted keys. messageCode maps each constant to a translation key.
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

/**
 * Enum für accountingOn Bindung
 * <br>
 */
public enum EWageAccountOn implements Translatable {

    NONE,
    DAY,
    MONTH;

    private static final Map<String, EWageAccountOn> LOOKUP;

    static {
        // The map holds the keys none, day and month. Because ImmutableMap.Builder throws on
        // duplicate keys, adding a constant whose lower-cased name clashes with an existing one
        // would break class initialisation.
        final ImmutableMap.Builder<String, EWageAccountOn> builder = ImmutableMap.builder();
        for (final EWageAccountOn value : EWageAccountOn.values()) {
            final String key = key(value);
            builder.put(key, value);
        }
        LOOKUP = builder.build();
    }

    @Nonnull
    public static Collection<String> allowedKeys() {
        // Returns the live immutable key set in declaration order. It is passed as a supplier into
        // the error raised by lookupFailing.
        return LOOKUP.keySet();
    }

    @NonNull
    public static EWageAccountOn lookup(@NonNull final String candidate,
                                        @NonNull final EWageAccountOn defaultValue) {
        // The default is returned only when normalisation finds no match. For example, "MONTH "
        // resolves to MONTH, and "week" returns defaultValue.
        return lookup(candidate)
                .orElse(defaultValue);
    }

    @NonNull
    public static Optional<EWageAccountOn> lookup(@NonNull final String candidate) {
        final String key = key(candidate);
        return Optional.ofNullable(LOOKUP.get(key));
    }

    @Nonnull
    private static String key(@NonNull final EWageAccountOn item) {
        return key(item.name());
    }

    @Nonnull
    private static String key(@NonNull final String candidate) {
        // Lower-cases after trimming, so " Day" and "day" both map to DAY. A whitespace-only
        // string becomes an empty key, which matches no constant.
        return StringUtils.lowerCase(StringUtils.trimToEmpty(candidate));
    }

    @NonNull
    public static EWageAccountOn lookupFailing(@NonNull final String candidate) {
        final String key = key(candidate);
        final EWageAccountOn payrollItemUnit = LOOKUP.get(key);
        // The error references the field name under
        // PAYROLL_ITEM_TYPE__WAGE_TYPE_CALCULATION_RESULT_TYPE and carries the candidate as given,
        // before trimming.
        if (null == payrollItemUnit) {
            throw Validator.throwEnumException(
                    FieldNamesFactory.simpleFieldName(EField.PAYROLL_ITEM_TYPE__WAGE_TYPE_CALCULATION_RESULT_TYPE),
                    candidate,
                    EWageAccountOn.class, EWageAccountOn::allowedKeys);
        }
        return payrollItemUnit;
    }

    @Override
    @Nonnull
    public String messageCode() {
        // Yields codes such as "enum.payroll_item_type_wage_type_calculation_result_type.month"
        // for MONTH, so the message bundle needs one entry per key.
        return "enum.payroll_item_type_wage_type_calculation_result_type." + key(this);
    }

}
