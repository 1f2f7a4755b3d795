/*
 * Parses a unique-user-attribute name strictly: like the autocomplete mode enum it keys each
 * constant by its trimmed lower-case name in a map built at class load, but an unknown name raises
 * the Validator's enum exception instead of yielding a default.
 */
package de.minerel.erp.service.model.internal.user;

import com.google.common.collect.ImmutableMap;

import de.minerel.erp.service.model.internal.fieldname.EField;
import de.minerel.erp.service.model.internal.fieldname.FieldNamesFactory;
import de.minerel.erp.service.service.validator.Validator;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

/**
 * User attributes that must be unique among all users.
 */
public enum EUniqueUserAttribute {

    PERSONAL_NUMBER,
    USER_NAME;

    private static final Map<String, EUniqueUserAttribute> LOOKUP;

    static {
        final ImmutableMap.Builder<String, EUniqueUserAttribute> builder = ImmutableMap.builder();
        for (final EUniqueUserAttribute value : values()) {
            builder.put(key(value.name()), value);
        }
        LOOKUP = builder.build();
    }

    @Nonnull
    public static Collection<String> allowedKeys() {
        // Returns the map's key view, i.e. personal_number and user_name; because the map is a
        // Guava ImmutableMap, this view cannot be modified.
        return LOOKUP.keySet();
    }

    @NonNull
    public static EUniqueUserAttribute lookupFailing(@NonNull final String candidate) {
        final Optional<EUniqueUserAttribute> attribute = Optional.ofNullable(LOOKUP.get(key(candidate)));
        if (attribute.isEmpty()) {
            // The Validator gets the field name, the rejected text, this enum class and a
            // reference to allowedKeys, and its result is thrown; e.g. "email" fails, while "
            // USER_NAME " resolves.
            throw Validator.throwEnumException(FieldNamesFactory.simpleFieldName(EField.USER__UNIQUE_ATTRIBUTE_CHECK__ATTRIBUTE),
                    candidate, EUniqueUserAttribute.class, EUniqueUserAttribute::allowedKeys);
        }
        return attribute.get();
    }

    @Nonnull
    private static String key(@NonNull final String candidate) {
        return StringUtils.lowerCase(StringUtils.trimToEmpty(candidate));
    }
}
