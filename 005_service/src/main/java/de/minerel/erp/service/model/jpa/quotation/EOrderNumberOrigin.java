package de.minerel.erp.service.model.jpa.quotation;

import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.Optional;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

/**
 * Where an order number of a stage comes from: entered in this application (APPX) or read from PSX;
 * lookup ignores case and surrounding whitespace.
 */
public enum EOrderNumberOrigin {
    UNKNOWN,
    APPX,
    PSX;

    private static final Map<String, EOrderNumberOrigin> LOOKUP;

    static {
        // ImmutableMap rejects duplicate keys, so two constants differing only in case would make
        // class loading fail.
        final ImmutableMap.Builder<String, EOrderNumberOrigin> builder = ImmutableMap.builder();
        for (final EOrderNumberOrigin value : values()) {
            builder.put(key(value.name()), value);
        }
        LOOKUP = builder.build();
    }

    @NonNull
    public static EOrderNumberOrigin lookup(@NonNull final String candidate, @NonNull final EOrderNumberOrigin defaultValue) {
        // Never null: an unknown or blank candidate gives defaultValue. Example: " Appx " gives
        // APPX.
        return Optional.ofNullable(LOOKUP.get(key(candidate))).orElse(defaultValue);
    }

    @NonNull
    private static String key(@NonNull final String candidate) {
        // Both the map keys and the candidates pass through here, so case and surrounding
        // whitespace never count.
        return StringUtils.lowerCase(StringUtils.trimToEmpty(candidate));
    }
}
