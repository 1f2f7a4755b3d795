package de.minerel.erp.service.model.jpa.navigation;

import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

/**
 * Marks if an Entity is beeing sent by Server either because it should be updated or it should be openend
 */
public enum EEntityUsageType {

    /**
     * unknown entity usage type; error
     */
    UNKNOWN,
    /**
     * Open this entity; Open means primarily {@link de.minerel.erp.service.model.jpa.remark.Remark} and {@link de.minerel.erp.service.model.jpa.task.Task}
     */
    OPEN,
    /**
     * Update this entity
     */
    UPDATE,
    /**
     * This Entity is being used as a secondary document, i.e. within an email header, a confirmation, .... very relaxed usage
     */
    REFERENCE;

    /**
     * Keys are enum names trimmed and lower-cased, so lookup is case-insensitive; two constants
     * differing only in case would collide.
     */
    private static final Map<String, EEntityUsageType> LOOKUP;

    static {
        final ImmutableMap.Builder<String, EEntityUsageType> builder = ImmutableMap.builder();
        for (EEntityUsageType value : EEntityUsageType.values()) {
            // ImmutableMap.Builder.build throws on duplicate keys, so a colliding constant fails
            // class initialisation.
            final String key = EEntityUsageType.key(value);
            builder.put(key, value);
        }
        LOOKUP = builder.build();
    }

    /**
     * retrieve a list of allowed keys
     */
    @Nonnull
    public static Collection<String> allowedKeys() {
        // The returned key set is immutable, and its keys are lower case, e.g. "open", not "OPEN".
        return EEntityUsageType.LOOKUP.keySet();
    }

    /**
     * retrieve an entity usage type value via its key-attribute
     *
     * @param candidate    string value to look up
     * @param defaultValue default EEntityUsageType to be returned if the lookup will fail
     * @return always returns a EEntityUsageType value, either via lookup value or via default value
     */
    @NonNull
    public static EEntityUsageType lookup(@NonNull final String candidate,
                                          @NonNull final EEntityUsageType defaultValue) {
        // Never returns null: an unknown or blank candidate yields defaultValue.
        return EEntityUsageType.lookup(candidate).orElse(defaultValue);
    }

    /**
     * retrieve an entity usage type value via its key-attribute
     *
     * @param candidate string value to look up
     * @return returns an Optional EEntityUsageType value
     */
    @NonNull
    public static Optional<EEntityUsageType> lookup(@NonNull final String candidate) {
        // " Update " normalises to "update" and resolves to UPDATE; a blank candidate becomes ""
        // and finds nothing.
        final String key = EEntityUsageType.key(candidate);
        return Optional.ofNullable(EEntityUsageType.LOOKUP.get(key));
    }

    @Nonnull
    private static String key(@NonNull final EEntityUsageType type) {
        return EEntityUsageType.key(type.name());
    }

    @Nonnull
    private static String key(@NonNull final String candidate) {
        // trimToEmpty turns null into "", so this never returns null.
        return StringUtils.lowerCase(StringUtils.trimToEmpty(candidate));
    }

}
