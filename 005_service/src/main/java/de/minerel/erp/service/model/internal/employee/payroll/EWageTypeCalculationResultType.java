/*
 * Maps free-text keys to wage type calculation result types and back to message codes. A static
 * block indexes each constant under its trimmed, lower-cased name. Every lookup normalizes its
 * input the same way before reading that index, so matching ignores case and surrounding
 * whitespace. When no key matches, callers choose between an empty Optional, a default value or a
 * validation exception.
 */
package de.minerel.erp.service.model.internal.employee.payroll;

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

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

public enum EWageTypeCalculationResultType implements Translatable {

    /**
     * invalid, not set
     */
    NONE,
    /**
     * standard, just value, fix hours/amount, no details
     */
    STANDARD,
    /**
     * each wage type requires an individual account entry
     */
    DETAIL_UNGROUPED,
    /**
     * all wage types require the sums to be added by hours/amount
     */
    DETAIL_GROUPED;

    /**
     * DETAILs
     */
    public static Set<EWageTypeCalculationResultType> DETAIL_TYPES = ImmutableSet.of(DETAIL_GROUPED, DETAIL_UNGROUPED);

    static {
        // Runs after DETAIL_TYPES is set, because static initializers execute in source order. The
        // names stay distinct after lower-casing, so build never meets a duplicate key, and the
        // map ends up with four entries.
        final ImmutableMap.Builder<String, EWageTypeCalculationResultType> builder = ImmutableMap.builder();

        for (final EWageTypeCalculationResultType payrollItemUnit : values()) {
            final String key = key(payrollItemUnit);
            builder.put(key, payrollItemUnit);
        }

        LOOKUP = builder.build();
    }

    /**
     * Has no initializer because the static block above assigns it; an initializer here would run
     * after that block and replace the built map.
     */
    private static final Map<String, EWageTypeCalculationResultType> LOOKUP;

    public boolean detailFlag() {
        // True only for DETAIL_GROUPED and DETAIL_UNGROUPED; NONE and STANDARD yield false.
        return DETAIL_TYPES.contains(this);
    }

    @Nonnull
    public static Collection<String> allowedKeys() {
        // Holds the normalized names, including none, such as standard and detail_grouped.
        return (LOOKUP.keySet());
    }

    @NonNull
    public static EWageTypeCalculationResultType lookup(@NonNull final String candidate, @NonNull final EWageTypeCalculationResultType defaultValue) {
        // For example, " Standard " yields STANDARD, while an unmatched text such as "x" yields
        // defaultValue.
        return lookup(candidate).orElse(defaultValue);
    }

    @NonNull
    public static Optional<EWageTypeCalculationResultType> lookup(@NonNull final String candidate) {
        final String key = key(candidate);

        return Optional.ofNullable(LOOKUP.get(key));
    }

    @Nonnull
    private static String key(@NonNull final EWageTypeCalculationResultType item) {
        return key(item.name());
    }

    @Nonnull
    private static String key(@NonNull final String candidate) {
        // trimToEmpty runs before lowerCase, so "  DETAIL_Grouped " becomes detail_grouped.
        return StringUtils.lowerCase(StringUtils.trimToEmpty(candidate));
    }

    @NonNull
    public static EWageTypeCalculationResultType lookupFailing(@NonNull final String candidate) {
        final String key = key(candidate);
        final EWageTypeCalculationResultType payrollItemUnit = LOOKUP.get(key);

        if (null == payrollItemUnit) {
            // Reports the raw candidate rather than its normalized key, and passes a supplier of
            // the allowed keys; the exception returned is thrown here.
            throw Validator.throwEnumException(
                    FieldNamesFactory.simpleFieldName(EField.PAYROLL_ITEM_TYPE__WAGE_TYPE_CALCULATION_RESULT_TYPE),
                    candidate,
                    EWageTypeCalculationResultType.class,
                    EWageTypeCalculationResultType::allowedKeys
            );
        }

        return payrollItemUnit;
    }

    @Override
    @Nonnull
    public String messageCode() {
        // For DETAIL_GROUPED this gives
        // enum.payroll_item_type_wage_type_calculation_result_type.detail_grouped.
        return "enum.payroll_item_type_wage_type_calculation_result_type." + key(this);
    }

}
