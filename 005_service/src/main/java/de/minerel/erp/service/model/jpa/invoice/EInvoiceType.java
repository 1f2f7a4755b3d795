/*
 * Maps strings to invoice kinds, supplies translation codes, and defines fixed groups of kinds
 * that share behaviour. A static block keys an immutable map by each constant's lower-cased name.
 * Every lookup overload goes through the same normalizer into that map, and lookupFailing reports
 * misses on the invoice-type field. The groups are read-only sets that callers iterate or test for
 * membership.
 */
package de.minerel.erp.service.model.jpa.invoice;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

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

public enum EInvoiceType implements Translatable {

    UNKNOWN,
    CREDIT_VOUCHER,
    CUSTOMER_VOUCHER,
    INTERNAL_VOUCHER,
    PARTIAL_INVOICE,
    PARTIAL_FINAL_INVOICE,
    FINAL_INVOICE,
    /**
     * Still registered in LOOKUP, so "partial_cumulative_invoice" continues to resolve even though
     * the constant is deprecated.
     */
    @Deprecated PARTIAL_CUMULATIVE_INVOICE,
    @Deprecated FINAL_CUMULATIVE_INVOICE,
    CUMULATIVE_INVOICE,
    INVOICE,
    INTERNAL_INVOICE,
    ;

    /**
     * Holds all twelve constants, including the deprecated ones, keyed e.g.
     * "partial_final_invoice" for PARTIAL_FINAL_INVOICE.
     */
    private static final Map<String, EInvoiceType> LOOKUP;

    static {
        ImmutableMap.Builder<String, EInvoiceType> builder = ImmutableMap.builder();
        for (EInvoiceType value : EInvoiceType.values()) {
            String key = key(value);
            builder.put(key, value);
        }
        LOOKUP = builder.build();
    }

    /**
     * Holds only these four kinds; none of the voucher kinds, cumulative kinds or INTERNAL_INVOICE
     * are included.
     */
    public static final Iterable<EInvoiceType> INVOICE_TYPES_FOR_SECONDARY_INVOICES = ImmutableSet.of(
            PARTIAL_INVOICE,
            PARTIAL_FINAL_INVOICE,
            FINAL_INVOICE,
            INVOICE
    );

    /**
     * Only the two kinds that end a sequence of invoices belong to this group.
     */
    public static final Iterable<EInvoiceType> INVOICE_TYPES__UNCLOSE_ON_CANCELLATION = ImmutableSet.of(
            PARTIAL_FINAL_INVOICE,
            FINAL_INVOICE
    );

    /**
     * A single-member set, declared as Iterable so it reads the same way as the other groups.
     */
    public static final Iterable<EInvoiceType> INVOICE_TYPES__VOUCHER_SUM_ON_INVOICE_PRINT = ImmutableSet.of(
            CREDIT_VOUCHER
    );

    public static final Iterable<EInvoiceType> INVOICE_TYPE__COMMENT_PRINT = ImmutableSet.of(
            INVOICE
    );


    @Nonnull
    public static Collection<String> allowedKeys() {
        // Because deprecated constants are in the map, their keys also appear here and in
        // validation messages.
        return LOOKUP.keySet();
    }

    public static @NonNull EInvoiceType lookup(@NonNull final String candidate, @NonNull final EInvoiceType defaultValue) {
        final Optional<EInvoiceType> candidate1 = lookup(candidate);
        return candidate1.orElse(defaultValue);
    }

    public static @NonNull Optional<EInvoiceType> lookup(@NonNull final String candidate) {
        String key = key(candidate);
        // Example: " Final_Invoice" trims and lowers to "final_invoice", returning FINAL_INVOICE.
        return Optional.ofNullable(LOOKUP.get(key));
    }

    public static @NonNull EInvoiceType lookupFailing(@NonNull final String candidate) {
        final Optional<EInvoiceType> measurementViewTypeCandidate = lookup(candidate);
        if (measurementViewTypeCandidate.isEmpty()) {
            // The exception names the invoice type field and lists the keys from allowedKeys, so
            // the caller sees every accepted spelling.
            throw Validator
                    .throwEnumException(
                            FieldNamesFactory.simpleFieldName(EField.INVOICE__INVOICE_TYPE),
                            candidate,
                            EInvoiceType.class,
                            EInvoiceType::allowedKeys
                    );
        }
        return measurementViewTypeCandidate.get();
    }

    @Nonnull
    private static String key(@NonNull final EInvoiceType item) {
        return key(item.name());
    }

    @Nonnull
    private static String key(@NonNull final String candidate) {
        return StringUtils.lowerCase(StringUtils.trimToEmpty(candidate));
    }

    @Override
    @Nonnull
    public String messageCode() {
        // Example: CUSTOMER_VOUCHER yields "enum.invoice_type.customer_voucher".
        return "enum.invoice_type." + key(this);
    }

}
