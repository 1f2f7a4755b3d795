/*
 * Resolves strings to invoice number groups and supplies their translation codes. Class
 * initialization maps every constant's trimmed, lower-cased name to the constant. Callers then
 * pick the lookup that fits how they handle a miss: an Optional, a fallback value, or a validation
 * exception. allowedKeys publishes the accepted spellings from the same map.
 */
package de.minerel.erp.service.model.jpa.invoice;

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

public enum EInvoiceNumberGroup implements Translatable {

    UNKNOWN,
    EXTERNAL_INVOICE,
    INTERNAL_INVOICE,
    INTERNAL_VOUCHER,
    SUBCONTRACTOR_CREDIT_VOUCHER,
    W_INVOICE,
    ;

    /**
     * Holds one entry per constant, in declaration order, since ImmutableMap keeps insertion
     * order.
     */
    private static final Map<String, EInvoiceNumberGroup> LOOKUP;

    static {
        ImmutableMap.Builder<String, EInvoiceNumberGroup> builder = ImmutableMap.builder();
        for (EInvoiceNumberGroup value : EInvoiceNumberGroup.values()) {
            String key = key(value);
            builder.put(key, value);
        }
        LOOKUP = builder.build();
    }

    @Nonnull
    public static Collection<String> allowedKeys() {
        // Returns the immutable key view of LOOKUP, so callers cannot add or remove accepted keys
        // through it.
        return LOOKUP.keySet();
    }

    public static @NonNull EInvoiceNumberGroup lookup(@NonNull final String candidate, @NonNull final EInvoiceNumberGroup defaultValue) {
        final Optional<EInvoiceNumberGroup> candidate1 = lookup(candidate);
        // Example: "w_invoice" gives W_INVOICE, while "w-invoice" falls back to defaultValue
        // because hyphen and underscore differ.
        return candidate1.orElse(defaultValue);
    }

    public static @NonNull Optional<EInvoiceNumberGroup> lookup(@NonNull final String candidate) {
        String key = key(candidate);
        return Optional.ofNullable(LOOKUP.get(key));
    }

    /**
     * Use this where an unknown group must abort processing; the exception carries the group field
     * name and the rejected input.
     */
    public static @NonNull EInvoiceNumberGroup lookupFailing(@NonNull final String candidate) {
        final Optional<EInvoiceNumberGroup> measurementViewTypeCandidate = lookup(candidate);
        if (measurementViewTypeCandidate.isEmpty()) {
            throw Validator
                    .throwEnumException(
                            FieldNamesFactory.simpleFieldName(EField.INVOICE__INVOICE_NUMBER_GROUP),
                            candidate,
                            EInvoiceNumberGroup.class,
                            EInvoiceNumberGroup::allowedKeys
                    );
        }
        return measurementViewTypeCandidate.get();
    }

    @Nonnull
    private static String key(@NonNull final EInvoiceNumberGroup item) {
        return key(item.name());
    }

    @Nonnull
    private static String key(@NonNull final String candidate) {
        // Applied both when the map is built and when it is queried; both sides must normalize the
        // same way, or exact names would stop matching.
        return StringUtils.lowerCase(StringUtils.trimToEmpty(candidate));
    }

    @Override
    @Nonnull
    public String messageCode() {
        // Example: SUBCONTRACTOR_CREDIT_VOUCHER yields
        // "enum.invoice_number_group.subcontractor_credit_voucher".
        return "enum.invoice_number_group." + key(this);
    }

}
