/*
 * Resolves text to customer type constants and produces each type's message code. At class load, a
 * static block fills an immutable map keyed by each constant's trimmed, lowercased name. Every
 * lookup applies the same normalisation to its input, so " Internal " finds INTERNAL. On an
 * unknown key, the caller gets an empty Optional, a given default, or an exception, depending on
 * the variant called.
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

public enum ECustomerType implements Translatable {
    UNKNOWN,
    EXTERNAL,
    INTERNAL,
    SUBCONTRACTOR;

    /**
     * Written only in the static block below; for example, SUBCONTRACTOR sits under
     * "subcontractor".
     */
    private static final Map<String, ECustomerType> LOOKUP;

    static {
        // Building fails with an exception if two constants share a key after lowercasing, so
        // adding a constant that clashes only in case breaks class loading.
        final ImmutableMap.Builder<String, ECustomerType> builder = ImmutableMap.builder();
        for (final ECustomerType value : ECustomerType.values()) {
            final String key = key(value);
            builder.put(key, value);
        }
        LOOKUP = builder.build();
    }

    @Nonnull
    public static Collection<String> allowedKeys() {
        // Offers the four lowercased keys in declaration order, from "unknown" to "subcontractor".
        return LOOKUP.keySet();
    }

    @NonNull
    public static ECustomerType lookup(@NonNull final String candidate, @NonNull final ECustomerType defaultValue) {
        return lookup(candidate).orElse(defaultValue);
    }

    @NonNull
    public static Optional<ECustomerType> lookup(@NonNull final String candidate) {
        final String key = key(candidate);
        // For example, "EXTERNAL " is trimmed and lowercased to "external" and found; "partner"
        // finds nothing and gives an empty Optional.
        return Optional.ofNullable(LOOKUP.get(key));
    }


    @NonNull
    public static ECustomerType lookupFailing(@NonNull final String candidate) {
        final Optional<ECustomerType> candidateOptional = lookup(candidate);
        if (candidateOptional.isEmpty()) {
            // Unmatched input throws the exception that Validator.throwEnumException returns,
            // which is given the original candidate and allowedKeys for its message.
            throw Validator.throwEnumException(FieldNamesFactory.simpleFieldName(EField.INVOICE__INVOICE_TYPE), candidate, ECustomerType.class, ECustomerType::allowedKeys);
        }
        return candidateOptional.get();
    }

    @Nonnull
    private static String key(@NonNull final ECustomerType item) {
        return key(item.name());
    }

    @Nonnull
    private static String key(@NonNull final String candidate) {
        // Keys are trimmed before lowercasing, and both overloads use this path, so stored keys
        // and looked-up keys match.
        return StringUtils.lowerCase(StringUtils.trimToEmpty(candidate));
    }


    @Override
    @Nonnull
    public String messageCode() {
        // Produces codes such as "enum.customer_type.external".
        return "enum.customer_type." + key(this);
    }
}
