package de.minerel.erp.service.model.jpa.shared;

import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

/** Enumeration for configuring the Alternative Position feature in the print-out */
public enum EAlternativePositionType
{

    /** unknown - this should never happen */
    UNKNOWN,

    /** the position is not an alternative position; its value is included in the calculation */
    NO,

    /** the position will be shown as alternative in the print-out and its value will be included in the calculation */
    YES__INCLUDE_IN_CALCULATION,

    /** the position will be shown as alternative in the print-out but its value will <bold>not</bold> be included in the calculation */
    YES__EXCLUDE_FROM_CALCULATION;

    /**
     * Keys are the lowercased constant names, for example "yes__include_in_calculation".
     */
    @Nonnull
    public static Collection<String> allowedKeys()
    {
        return LOOKUP.keySet();
    }

    // an unknown candidate falls back to the given default
    @NonNull
    public static EAlternativePositionType lookup(@NonNull final String candidate,
            @NonNull final EAlternativePositionType defaultValue)
    {
        return lookup(candidate).orElse(defaultValue);
    }

    /**
     * Matching ignores case and surrounding whitespace; an unmatched or blank candidate gives an
     * empty result.
     */
    @NonNull
    public static Optional<EAlternativePositionType> lookup(@NonNull final String candidate)
    {
        final String key = key(candidate);
        return Optional.ofNullable(LOOKUP.get(key));
    }

    @Nonnull
    private static String key(@NonNull final EAlternativePositionType EPositionType)
    {
        return key(EPositionType.name());
    }

    @Nonnull
    private static String key(@NonNull final String candidate)
    {
        // trimToEmpty turns null into an empty string, which matches no constant.
        return StringUtils.lowerCase(StringUtils.trimToEmpty(candidate));
    }

    /**
     * True when the value counts toward the calculation; UNKNOWN and YES__EXCLUDE_FROM_CALCULATION
     * do not.
     */
    public boolean calculate()
    {
        return this == NO || this == YES__INCLUDE_IN_CALCULATION;
    }

    /**
     * UNKNOWN and NO are not shown as alternatives.
     */
    public boolean showAsAlternative()
    {
        return this == YES__EXCLUDE_FROM_CALCULATION || this == YES__INCLUDE_IN_CALCULATION;
    }

    /**
     * Declared after the methods but filled in the static block, which runs after all enum
     * constants exist, so values() is complete there.
     */
    private static final Map<String, EAlternativePositionType> LOOKUP;

    static
    {
        // ImmutableMap.builder fails on duplicate keys, so two constants whose names differ only
        // by case would stop class loading.
        final ImmutableMap.Builder<String, EAlternativePositionType> builder = ImmutableMap.builder();
        for (EAlternativePositionType value : EAlternativePositionType.values())
        {
            final String key = key(value);
            builder.put(key, value);
        }
        LOOKUP = builder.build();
    }
}
