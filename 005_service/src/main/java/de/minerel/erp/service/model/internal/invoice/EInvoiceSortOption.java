/*
 * Names the invoice sort orders and turns request text into one of them. Keys are lower-cased
 * constant names, built once into an immutable map. lookup trims and lower-cases the candidate, so
 * " Invoice_Date_Desc " finds INVOICE_DATE_DESC, and the two-argument form returns the default
 * when nothing matches.
 */
package de.minerel.erp.service.model.internal.invoice;

import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

public enum EInvoiceSortOption {

    ID_DESC,
    INVOICE_DATE_ASC,
    INVOICE_DATE_DESC,
    INVOICE_NUMBER_ASC
    ;

    private static final Map<String, EInvoiceSortOption> LOOKUP;

    static {

        ImmutableMap.Builder<String, EInvoiceSortOption> builder = ImmutableMap.builder();

        for (EInvoiceSortOption value : values()) {
            String key = key(value);
            // ImmutableMap.Builder rejects duplicate keys when built, so two constants differing
            // only in case would make class initialisation fail.
            builder.put(key, value);
        }

        LOOKUP = builder.build();
    }

    @Nonnull
    public static Collection<String> allowedKeys() {
        return LOOKUP.keySet();
    }

    @NonNull
    public static EInvoiceSortOption lookup(@NonNull final String candidate, @NonNull final EInvoiceSortOption defaultValue) {
        return EInvoiceSortOption.lookup(candidate).orElse(defaultValue);
    }

    @NonNull
    public static Optional<EInvoiceSortOption> lookup(@NonNull final String candidate) {
        final String key = key(candidate);
        return Optional.ofNullable(LOOKUP.get(key));
    }

    @Nonnull
    private static String key(@NonNull final EInvoiceSortOption item) {
        return key(item.name());
    }

    @Nonnull
    private static String key(@NonNull final String candidate) {
        return StringUtils.lowerCase(StringUtils.trimToEmpty(candidate));
    }

}
