/*
 * Resolves XLS template choices for payroll items from text, ignoring case and surrounding spaces.
 * Constants are indexed by their lowercased names in an immutable map built at class load; the
 * lookup methods normalize the candidate identically and differ only in how a miss is handled:
 * empty Optional, supplied default, or the exception from Validator.throwEnumException.
 * messageCode derives the translation code from the same key.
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

public enum EPayrollItemXlsTemplate implements Translatable {

    UNKNOWN,

    /**
     * Deprecated but still indexed, so sales_revenue_correction keeps resolving and still appears
     * in allowedKeys.
     */
    @Deprecated
    SALES_REVENUE_CORRECTION,

    SALES_REVENUE_CORRECTION_DETAIL,
    SALES_REVENUE_CORRECTION_GROUPED,

    ;

    /**
     * Keys must be unique after lowercasing, otherwise build() throws and the enum fails to
     * initialize.
     */
    private static final Map<String, EPayrollItemXlsTemplate> LOOKUP;

    static {
        final ImmutableMap.Builder<String, EPayrollItemXlsTemplate> builder = ImmutableMap.builder();
        for (final EPayrollItemXlsTemplate value : EPayrollItemXlsTemplate.values()) {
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
    public static EPayrollItemXlsTemplate lookup(@NonNull final String candidate, @NonNull final EPayrollItemXlsTemplate defaultValue) {
        // Example: lookup("xyz", UNKNOWN) returns UNKNOWN;
        // lookup("Sales_Revenue_Correction_Detail", UNKNOWN) returns
        // SALES_REVENUE_CORRECTION_DETAIL.
        return lookup(candidate).orElse(defaultValue);
    }

    @NonNull
    public static Optional<EPayrollItemXlsTemplate> lookup(@NonNull final String candidate) {
        final String key = key(candidate);
        return Optional.ofNullable(LOOKUP.get(key));
    }

    @NonNull
    public static EPayrollItemXlsTemplate lookupFailing(@NonNull final String candidate) {
        final Optional<EPayrollItemXlsTemplate> candidateEnum = lookup(candidate);
        if (candidateEnum.isEmpty()) {
            // The untouched candidate is reported, so the message shows the input exactly as the
            // caller sent it.
            throw Validator.throwEnumException(FieldNamesFactory.simpleFieldName(EField.PAYROLL_ITEM_XLS_TEMPLATE),
                    candidate,
                    EPayrollItemXlsTemplate.class,
                    EPayrollItemXlsTemplate::allowedKeys
            );
        } else {
            return candidateEnum.get();
        }
    }

    @Nonnull
    private static String key(@NonNull final EPayrollItemXlsTemplate item) {
        return key(item.name());
    }

    @Nonnull
    private static String key(@NonNull final String candidate) {
        return StringUtils.lowerCase(StringUtils.trimToEmpty(candidate));
    }

    @Override
    @Nonnull
    public String messageCode() {
        // Example: SALES_REVENUE_CORRECTION_GROUPED gives
        // enum.payroll_item_xls_template.sales_revenue_correction_grouped.
        return "enum.payroll_item_xls_template." + key(this);
    }

}
