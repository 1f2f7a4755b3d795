/*
 * Maps free-form text to address type constants and each constant to a message code. A static
 * block builds an immutable table keyed by each constant's trimmed, lowercased name. Every lookup
 * normalises its input the same way, so matching ignores case and surrounding whitespace. The
 * three lookup variants differ only on a miss: one returns an empty Optional, one returns a
 * supplied default, and one throws.
 */
package de.minerel.erp.service.model.jpa.customer;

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

public enum EAddressType implements Translatable {
    UNKNOWN,
    PRIMARY,
    SECONDARY,
    AGENT,
    INVOICE,
    QUOTATION;

    /**
     * Filled once during class initialisation and read-only afterwards; INVOICE is stored under
     * "invoice".
     */
    private static final Map<String, EAddressType> LOOKUP;

    static {
        // The ImmutableMap builder rejects duplicate keys at build time, so a new constant whose
        // name differs from an existing one only in case would make class initialisation fail.
        final ImmutableMap.Builder<String, EAddressType> builder = ImmutableMap.builder();
        for (final EAddressType value : EAddressType.values()) {
            final String key = key(value);
            builder.put(key, value);
        }
        LOOKUP = builder.build();
    }

    @Nonnull
    public static Collection<String> allowedKeys() {
        // Returns the lowercased keys in declaration order, including "unknown", as an
        // unmodifiable view.
        return LOOKUP.keySet();
    }

    @NonNull
    public static EAddressType lookup(@NonNull final String candidate, @NonNull final EAddressType defaultValue) {
        return lookup(candidate).orElse(defaultValue);
    }

    @NonNull
    public static Optional<EAddressType> lookup(@NonNull final String candidate) {
        final String key = key(candidate);
        // The input is normalised before probing: " Primary " becomes "primary" and maps to
        // PRIMARY, while an unmatched word such as "billing" yields an empty Optional.
        return Optional.ofNullable(LOOKUP.get(key));
    }


    @NonNull
    public static EAddressType lookupFailing(@NonNull final String candidate) {
        final Optional<EAddressType> candidateOptional = lookup(candidate);
        if (candidateOptional.isEmpty()) {
            // On a miss, the exception returned by Validator.throwEnumException is thrown; it
            // receives the raw candidate and allowedKeys as a supplier for listing the valid keys.
            throw Validator.throwEnumException(FieldNamesFactory.simpleFieldName(EField.INVOICE__INVOICE_TYPE), candidate, EAddressType.class, EAddressType::allowedKeys);
        }
        return candidateOptional.get();
    }

    @Nonnull
    private static String key(@NonNull final EAddressType item) {
        return key(item.name());
    }

    @Nonnull
    private static String key(@NonNull final String candidate) {
        // Both overloads of key funnel through here, so the stored keys and the probed keys are
        // normalised identically.
        return StringUtils.lowerCase(StringUtils.trimToEmpty(candidate));
    }


    @Override
    @Nonnull
    public String messageCode() {
        // Produces codes such as "enum.address_type.quotation".
        return "enum.address_type." + key(this);
    }
}
