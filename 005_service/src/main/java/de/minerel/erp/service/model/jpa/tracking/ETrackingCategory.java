/*
 * Two tracking categories that can be resolved from free text regardless of case or surrounding
 * whitespace: the static block indexes each constant under its trimmed, lower-cased name, and the
 * lookup methods normalise the incoming string the same way before reading that index.
 */
package de.minerel.erp.service.model.jpa.tracking;

import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("SpellCheckingInspection")
public enum ETrackingCategory {

    VIDEO,
    VIDEO_PLAY,
    ;

    private static final Map<String, ETrackingCategory> LOOKUP;

    static {
        // Built once at class load. For example, VIDEO_PLAY is stored under "video_play", and the
        // builder rejects two constants whose names differ only in case.
        var b = ImmutableMap.<String, ETrackingCategory>builder();
        for (var v : values()) {
            var key = key(v);
            b.put(key, v);
        }
        LOOKUP = b.build();
    }

    @Nonnull
    public static Collection<String> allowedKeys() {
        return LOOKUP.keySet();
    }

    @NonNull
    public static ETrackingCategory lookup(@NonNull final String candidate,
                                           @NonNull final ETrackingCategory defaultValue) {
        return lookup(candidate).orElse(defaultValue);
    }

    @NonNull
    public static Optional<ETrackingCategory> lookup(@NonNull final String candidate) {
        final String key = key(candidate);
        return Optional.ofNullable(LOOKUP.get(key));
    }

    @Nonnull
    private static String key(@NonNull final ETrackingCategory item) {
        return key(item.name());
    }

    @Nonnull
    private static String key(@NonNull final String candidate) {
        return StringUtils.lowerCase(StringUtils.trimToEmpty(candidate));
    }

}
