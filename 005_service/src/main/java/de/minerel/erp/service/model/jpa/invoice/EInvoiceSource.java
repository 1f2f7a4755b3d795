/*
 * Resolves strings naming where an invoice came from into constants, and supplies translation
 * codes. A static initializer fills an immutable map from normalized constant names. The lookup
 * overloads share one normalizer and that map, and differ only in how they report a miss.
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

public enum EInvoiceSource implements Translatable {

    UNKNOWN,
    SYNC,
    VOUCHER,
    MANUAL,
    ;

    /**
     * Built before any lookup can run, because static initialization finishes before the static
     * methods are reachable.
     */
    private static final Map<String, EInvoiceSource> LOOKUP;

    static {
        ImmutableMap.Builder<String, EInvoiceSource> builder = ImmutableMap.builder();
        for (EInvoiceSource value : EInvoiceSource.values()) {
            String key = key(value);
            builder.put(key, value);
        }
        LOOKUP = builder.build();
    }

    @Nonnull
    public static Collection<String> allowedKeys() {
        return LOOKUP.keySet();
    }

    public static @NonNull EInvoiceSource lookup(@NonNull final String candidate, @NonNull final EInvoiceSource defaultValue) {
        final Optional<EInvoiceSource> candidate1 = lookup(candidate);
        // Example: "Sync " normalizes to "sync" and returns SYNC; "import" is unknown and returns
        // defaultValue.
        return candidate1.orElse(defaultValue);
    }

    public static @NonNull Optional<EInvoiceSource> lookup(@NonNull final String candidate) {
        String key = key(candidate);
        return Optional.ofNullable(LOOKUP.get(key));
    }

    public static @NonNull EInvoiceSource lookupFailing(@NonNull final String candidate) {
        final Optional<EInvoiceSource> measurementViewTypeCandidate = lookup(candidate);
        if (measurementViewTypeCandidate.isEmpty()) {
            // Reports the invoice source field together with the rejected text and the accepted
            // keys supplied through allowedKeys.
            throw Validator
                    .throwEnumException(
                            FieldNamesFactory.simpleFieldName(EField.INVOICE__SOURCE),
                            candidate,
                            EInvoiceSource.class,
                            EInvoiceSource::allowedKeys
                    );
        }
        return measurementViewTypeCandidate.get();
    }

    @Nonnull
    private static String key(@NonNull final EInvoiceSource item) {
        return key(item.name());
    }

    @Nonnull
    private static String key(@NonNull final String candidate) {
        // trimToEmpty turns null into "", but the Lombok check rejects null first, so only
        // whitespace-only input reaches the empty case.
        return StringUtils.lowerCase(StringUtils.trimToEmpty(candidate));
    }

    @Override
    @Nonnull
    public String messageCode() {
        // Lower-cases name() directly instead of going through key; the result is the same because
        // constant names carry no whitespace, e.g. VOUCHER gives "enum.invoice_source.voucher".
        return "enum.invoice_source." + StringUtils.lowerCase(name());
    }

}
