/*
 * Converts text to invoice position types and back into translation codes. A map built once at
 * class load pairs each constant's lower-case name with the constant. Every lookup variant
 * normalizes its argument with the same helper and consults that map. lookupFailing turns a miss
 * into a validation error for the position-type field.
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

public enum EInvoicePositionType implements Translatable {

    UNKNOWN,
    COMMENT,
    MEASUREMENT_POSITION,
    CUSTOM
    ;

    /**
     * Keys are exactly the lower-cased constant names, e.g. "measurement_position" and "custom".
     */
    private static final Map<String, EInvoicePositionType> LOOKUP;

    static {
        ImmutableMap.Builder<String, EInvoicePositionType> builder = ImmutableMap.builder();
        for (EInvoicePositionType value : EInvoicePositionType.values()) {
            String key = key(value);
            builder.put(key, value);
        }
        LOOKUP = builder.build();
    }

    @Nonnull
    public static Collection<String> allowedKeys() {
        // The same keys that lookups accept, so error messages built from them match what would
        // have succeeded.
        return LOOKUP.keySet();
    }

    public static @NonNull EInvoicePositionType lookup(@NonNull final String candidate, @NonNull final EInvoicePositionType defaultValue) {
        final Optional<EInvoicePositionType> candidate1 = lookup(candidate);
        return candidate1.orElse(defaultValue);
    }

    /**
     * Returns empty instead of throwing for unknown or blank text. A null candidate still throws
     * NullPointerException through the Lombok check.
     */
    public static @NonNull Optional<EInvoicePositionType> lookup(@NonNull final String candidate) {
        String key = key(candidate);
        return Optional.ofNullable(LOOKUP.get(key));
    }

    public static @NonNull EInvoicePositionType lookupFailing(@NonNull final String candidate) {
        final Optional<EInvoicePositionType> measurementViewTypeCandidate = lookup(candidate);
        if (measurementViewTypeCandidate.isEmpty()) {
            // The Validator call receives the field name, the rejected candidate, the enum class
            // and a reference to allowedKeys.
            throw Validator
                    .throwEnumException(
                            FieldNamesFactory.simpleFieldName(EField.INVOICE__INVOICE_POSITION_TYPE),
                            candidate,
                            EInvoicePositionType.class,
                            EInvoicePositionType::allowedKeys
                    );
        }
        return measurementViewTypeCandidate.get();
    }

    @Nonnull
    private static String key(@NonNull final EInvoicePositionType item) {
        // Uses name(), so renaming a constant changes its accepted key and its message code.
        return key(item.name());
    }

    @Nonnull
    private static String key(@NonNull final String candidate) {
        // Example: "  Comment\t" is trimmed to "Comment" and lowered to "comment", which maps to
        // COMMENT.
        return StringUtils.lowerCase(StringUtils.trimToEmpty(candidate));
    }

    @Override
    @Nonnull
    public String messageCode() {
        // Example: MEASUREMENT_POSITION yields "enum.invoice_position_type.measurement_position".
        return "enum.invoice_position_type." + key(this);
    }

}
