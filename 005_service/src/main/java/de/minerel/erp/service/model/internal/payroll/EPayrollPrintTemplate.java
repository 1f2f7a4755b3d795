/*
 * Resolves payroll print templates from case-insensitive, trimmed text through an immutable map of
 * lowercased constant names built at class load. The lookup methods share that normalization and
 * differ in the miss case: empty Optional, a supplied default, or the exception from
 * Validator.throwEnumException for the print template field. There is no message code; toString is
 * overridden to prefix the class name instead.
 */
package de.minerel.erp.service.model.internal.payroll;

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

public enum EPayrollPrintTemplate {

    UNKNOWN,

    ATTENDANCE,

    /**
     * Deprecated yet still in LOOKUP, so the text attendances still resolves to this constant
     * rather than to ATTENDANCE.
     */
    @Deprecated
    ATTENDANCES,

    PAYSLIP,
    REPORT,
    BAD_WEATHER_REPORT,

    ;

    private static final Map<String, EPayrollPrintTemplate> LOOKUP;

    static {
        final ImmutableMap.Builder<String, EPayrollPrintTemplate> builder = ImmutableMap.builder();
        for (final EPayrollPrintTemplate value : EPayrollPrintTemplate.values()) {
            final String key = key(value);
            builder.put(key, value);
        }
        // build() fails on duplicate keys, so constant names must differ after lowercasing.
        LOOKUP = builder.build();
    }

    @Nonnull
    public static Collection<String> allowedKeys() {
        return LOOKUP.keySet();
    }

    @NonNull
    public static EPayrollPrintTemplate lookup(@NonNull final String candidate, @NonNull final EPayrollPrintTemplate defaultValue) {
        return lookup(candidate).orElse(defaultValue);
    }

    @NonNull
    public static Optional<EPayrollPrintTemplate> lookup(@NonNull final String candidate) {
        final String key = key(candidate);
        // Keys come from name(), not toString(), so the toString override below does not change
        // which strings match.
        return Optional.ofNullable(LOOKUP.get(key));
    }

    @NonNull
    public static EPayrollPrintTemplate lookupFailing(@NonNull final String candidate) {
        final Optional<EPayrollPrintTemplate> candidateEnum = lookup(candidate);
        if (candidateEnum.isEmpty()) {
            throw Validator.throwEnumException(FieldNamesFactory.simpleFieldName(EField.PRINT_TEMPLATE),
                    candidate,
                    EPayrollPrintTemplate.class,
                    EPayrollPrintTemplate::allowedKeys
            );
        } else {
            return candidateEnum.get();
        }
    }

    @Nonnull
    private static String key(@NonNull final EPayrollPrintTemplate item) {
        return key(item.name());
    }

    @Nonnull
    private static String key(@NonNull final String candidate) {
        return StringUtils.lowerCase(StringUtils.trimToEmpty(candidate));
    }

    @Override
    public String toString() {
        // Example: PAYSLIP prints as EPayrollPrintTemplate.PAYSLIP, while name() still returns
        // PAYSLIP.
        return EPayrollPrintTemplate.class.getSimpleName() + "." + this.name();
    }

}
