/*
 * Turns free text into one of seven filter constants and gives each constant a message code. Each
 * constant's name is lowercased into an immutable map at class load; lookup trims and lowercases
 * the candidate before reading it, the two-argument variant falls back to a supplied constant, and
 * lookupFailing throws the exception produced by Validator.throwEnumException with the field name
 * for PAYROLL_ITEM_FILTER_OPTION.
 */
package de.minerel.erp.service.model.internal.payroll;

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

public enum EPayrollItemFilterOption implements Translatable {

    SENDER_IN_BUSINESS_UNIT,
    RECIPIENT_IN_BUSINESS_UNIT,
    SENDER_IN_OR_RECIPIENT_IN_BUSINESS_UNIT,
    SENDER_IN_AND_RECIPIENT_IN_BUSINESS_UNIT,
    SENDER_IN_AND_RECIPIENT_NOT_IN_BUSINESS_UNIT,

    SENDER_NOT_IN_AND_RECIPIENT_IN_BUSINESS_UNIT,
    SENDER_IN_CHILD_BUSINESS_UNIT_AND_RECIPIENT_IN_UNEQUAL_CHILD_BUSINESS_UNIT,

    ;

    /**
     * Holds one entry per constant, keyed by the lowercased name, in declaration order.
     */
    private static final Map<String, EPayrollItemFilterOption> LOOKUP;

    static {
        final ImmutableMap.Builder<String, EPayrollItemFilterOption> builder = ImmutableMap.builder();
        for (final EPayrollItemFilterOption value : EPayrollItemFilterOption.values()) {
            final String key = key(value);
            builder.put(key, value);
        }
        LOOKUP = builder.build();
    }

    @Nonnull
    public static Collection<String> allowedKeys() {
        // Callers receive an unmodifiable view; it is also handed to the validator as the set of
        // accepted inputs when a lookup fails.
        return LOOKUP.keySet();
    }

    @NonNull
    public static EPayrollItemFilterOption lookup(@NonNull final String candidate, @NonNull final EPayrollItemFilterOption defaultValue) {
        return lookup(candidate).orElse(defaultValue);
    }

    @NonNull
    public static Optional<EPayrollItemFilterOption> lookup(@NonNull final String candidate) {
        final String key = key(candidate);
        return Optional.ofNullable(LOOKUP.get(key));
    }

    @NonNull
    public static EPayrollItemFilterOption lookupFailing(@NonNull final String candidate) {
        final Optional<EPayrollItemFilterOption> candidateEnum = lookup(candidate);
        // Only an unmatched key reaches this branch, since Optional.ofNullable turned the missing
        // map entry into an empty Optional instead of null.
        if (candidateEnum.isEmpty()) {
            throw Validator.throwEnumException(FieldNamesFactory.simpleFieldName(EField.PAYROLL_ITEM_FILTER_OPTION),
                    candidate,
                    EPayrollItemFilterOption.class,
                    EPayrollItemFilterOption::allowedKeys
            );
        } else {
            return candidateEnum.get();
        }
    }

    @Nonnull
    private static String key(@NonNull final EPayrollItemFilterOption item) {
        return key(item.name());
    }

    @Nonnull
    private static String key(@NonNull final String candidate) {
        // Example: " Sender_In_Business_Unit " is trimmed and lowercased to
        // sender_in_business_unit, the key of SENDER_IN_BUSINESS_UNIT.
        return StringUtils.lowerCase(StringUtils.trimToEmpty(candidate));
    }

    @Override
    @Nonnull
    public String messageCode() {
        // Example: RECIPIENT_IN_BUSINESS_UNIT gives
        // enum.payroll_item_type_filter_option.recipient_in_business_unit.
        return "enum.payroll_item_type_filter_option." + key(this);
    }

}
