/*
 * Resolves the three payroll item clazz filter options from text, ignoring surrounding whitespace
 * and letter case. The static block stores each constant under its lowercased name; lookup
 * normalizes the candidate the same way, the two-argument variant substitutes a default when
 * nothing matches, and lookupFailing turns a miss into the exception from
 * Validator.throwEnumException. messageCode reuses the lowercased name for the translation code.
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

public enum EPayrollItemClazzFilterOption implements Translatable {

    ALL,

    AUXILIARY_WAGE,

    INCENTIVE_PAYMENT,

    ;

    /**
     * Built once during class initialization; ImmutableMap.Builder.build() throws on duplicate
     * keys, so names must stay distinct after lowercasing.
     */
    private static final Map<String, EPayrollItemClazzFilterOption> LOOKUP;

    static {
        final ImmutableMap.Builder<String, EPayrollItemClazzFilterOption> builder = ImmutableMap.builder();
        for (final EPayrollItemClazzFilterOption value : EPayrollItemClazzFilterOption.values()) {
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
    public static EPayrollItemClazzFilterOption lookup(@NonNull final String candidate, @NonNull final EPayrollItemClazzFilterOption defaultValue) {
        // Example: lookup("bogus", ALL) returns ALL, while lookup(" Incentive_Payment ", ALL)
        // returns INCENTIVE_PAYMENT.
        return lookup(candidate).orElse(defaultValue);
    }

    @NonNull
    public static Optional<EPayrollItemClazzFilterOption> lookup(@NonNull final String candidate) {
        final String key = key(candidate);
        return Optional.ofNullable(LOOKUP.get(key));
    }

    @NonNull
    public static EPayrollItemClazzFilterOption lookupFailing(@NonNull final String candidate) {
        final Optional<EPayrollItemClazzFilterOption> candidateEnum = lookup(candidate);
        if (candidateEnum.isEmpty()) {
            throw Validator.throwEnumException(FieldNamesFactory.simpleFieldName(EField.PAYROLL_ITEM_CLAZZ_FILTER_OPTION),
                    candidate,
                    EPayrollItemClazzFilterOption.class,
                    EPayrollItemClazzFilterOption::allowedKeys
            );
        } else {
            return candidateEnum.get();
        }
    }

    @Nonnull
    private static String key(@NonNull final EPayrollItemClazzFilterOption item) {
        return key(item.name());
    }

    @Nonnull
    private static String key(@NonNull final String candidate) {
        // Lombok rejects a null candidate before this runs, so trimToEmpty only trims here; a
        // blank input ends up as an empty key that matches no constant.
        return StringUtils.lowerCase(StringUtils.trimToEmpty(candidate));
    }

    @Override
    @Nonnull
    public String messageCode() {
        // Example: AUXILIARY_WAGE gives enum.payroll_item_clazz_filter_option.auxiliary_wage.
        return "enum.payroll_item_clazz_filter_option." + key(this);
    }

}
