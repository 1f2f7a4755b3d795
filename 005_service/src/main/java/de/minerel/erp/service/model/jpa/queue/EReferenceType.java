package de.minerel.erp.service.model.jpa.queue;

import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

/**
 * Reference Type enum; reference types to notify within core, see {@link QueueItem}
 */
public enum EReferenceType {

    /** unknown ref type */
    UNKNOWN,
    /** external pss release order */
    EXT_PSS_RELEASE_ORDER,
    /** invoice */
    INVOICE,
    /** measurement */
    MEASUREMENT,
    /** customer */
    CUSTOMER,
    /** internal pss release order */
    PSS_RELEASE_ORDER,
    /** quotation */
    QUOTATION,
    /** USER */
    USER;

    /**
     * Lookup keys are the trimmed lower-cased constant names; constants differing only in case
     * would make build() throw at class load.
     */
    private static final Map<String, EReferenceType> LOOKUP;

    static {
        final ImmutableMap.Builder<String, EReferenceType> builder = ImmutableMap.builder();
        for (EReferenceType value : EReferenceType.values()) {
            final String key = EReferenceType.key(value);
            builder.put(key, value);
        }
        LOOKUP = builder.build();
    }

    /**
     * retrieve a list of allowed keys
     *
     * @return all allowed keys in lookup table
     */
    @Nonnull
    public static Collection<String> allowedKeys() {
        // Immutable view whose keys are lower case, e.g. "pss_release_order".
        return EReferenceType.LOOKUP.keySet();
    }

    /**
     * retrieve a type value via its key-attribute
     *
     * @param candidate    string value to look up
     * @param defaultValue default EReferenceType to be returned if the lookup will fail
     * @return always returns a EReferenceType value, either via lookup value or via default value
     */
    @NonNull
    public static EReferenceType lookup(@NonNull final String candidate,
                                        @NonNull final EReferenceType defaultValue) {
        // Falls back to defaultValue for unknown or blank input, so the result is never null.
        return EReferenceType.lookup(candidate).orElse(defaultValue);
    }

    /**
     * retrieve a reference type value via its key-attribute
     *
     * @param candidate string value to look up
     * @return returns an Optional EReferenceType value
     */
    @NonNull
    public static Optional<EReferenceType> lookup(@NonNull final String candidate) {
        // " Invoice " normalises to "invoice" and resolves to INVOICE.
        final String key = EReferenceType.key(candidate);
        return Optional.ofNullable(EReferenceType.LOOKUP.get(key));
    }

    /**
     * get the (simple) key of a type
     *
     * @param type type to get key from
     * @return the (simple) key of a type
     */
    @Nonnull
    private static String key(@NonNull final EReferenceType type) {
        return EReferenceType.key(type.name());
    }

    /**
     * normalize a candidate into a lookup key (trimmed, lower case)
     *
     * @param candidate key candidate
     * @return the normalized key
     */
    @Nonnull
    private static String key(@NonNull final String candidate) {
        // null becomes "" via trimToEmpty, so this never returns null.
        return StringUtils.lowerCase(StringUtils.trimToEmpty(candidate));
    }

}
