/*
 * Enum of units in which a payroll month item's value is measured, with string parsing and
 * translation codes. A static map from each lower-cased, trimmed constant name backs three kinds
 * of lookup: an Optional result, a caller-supplied default, or a validation error listing the
 * accepted keys. The constants' Javadoc states what each unit means.
 */
package de.minerel.erp.service.model.jpa.employee.payroll;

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

public enum EPayrollItemUnit implements Translatable {

    UNKNOWN,

    /**
     * <p>Means the {@link PayrollMonthItem} is 'just' an absolute money value for calculation</p>
     */
    VALUE,

    /**
     * <p>Means the value is valued by hours</p>
     */
    HOUR,

    /**
     * <p>Means the value is valued by days</p>
     */
    DAY,
    ;

    /**
     * The immutable map keeps insertion order, so allowedKeys returns "unknown", "value", "hour",
     * "day" in declaration order.
     */
    private static final Map<String, EPayrollItemUnit> LOOKUP;
    static {
        ImmutableMap.Builder<String, EPayrollItemUnit> builder = ImmutableMap.builder();
        for(EPayrollItemUnit value : values()) {
            final String key = key(value);
            builder.put(key, value);
        }
        LOOKUP = builder.build();
    }

    @Nonnull
    public static Collection<String> allowedKeys() {
        return LOOKUP.keySet();
    }

    /**
     * Falls back to defaultValue whenever the normalized candidate matches no key. " hour" still
     * resolves to HOUR.
     */
    @NonNull
    public static EPayrollItemUnit lookup(@NonNull final String candidate, @NonNull final EPayrollItemUnit defaultValue) {
        return lookup(candidate).orElse(defaultValue);
    }

    @NonNull
    public static Optional<EPayrollItemUnit> lookup(@NonNull final String candidate) {
        String key = key(candidate);
        return Optional.ofNullable(LOOKUP.get(key));
    }

    @Nonnull
    private static String key(@NonNull final EPayrollItemUnit item) {
        return key(item.name());
    }

    @Nonnull
    private static String key(@NonNull final String candidate) {
        return StringUtils.lowerCase(StringUtils.trimToEmpty(candidate));
    }

    /**
     * Unlike lookup, this does not silently default. An unmatched candidate such as "week"
     * produces the exception built by Validator.throwEnumException, which is handed the
     * PAYROLL_ITEM_TYPE__UNIT field name, the raw untrimmed input and a supplier of the allowed
     * keys.
     */
    @NonNull
    public static EPayrollItemUnit lookupFailing(@NonNull final String candidate) {
        final String key = key(candidate);
        final EPayrollItemUnit payrollItemUnit = LOOKUP.get(key);
        if (null == payrollItemUnit) {
            // The returned exception is thrown here, so the method never returns null.
            throw Validator.throwEnumException(
                    FieldNamesFactory.simpleFieldName(EField.PAYROLL_ITEM_TYPE__UNIT),
                    candidate,
                    EPayrollItemUnit.class,
                    EPayrollItemUnit::allowedKeys);
        }
        return payrollItemUnit;
    }

    /**
     * For example, DAY yields "enum.payroll_item_unit.day".
     */
    @Override
    @Nonnull
    public String messageCode() {
        return "enum.payroll_item_unit." + key(this);
    }
}
