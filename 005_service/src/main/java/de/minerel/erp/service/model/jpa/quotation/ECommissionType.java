/*
 * Lists the commission kinds and maps free text onto them. The static block builds an immutable
 * map keyed by each constant's trimmed, lower-cased name. Both lookup overloads normalise the
 * candidate the same way, so " Framework_Contract " resolves to FRAMEWORK_CONTRACT.
 */
package de.minerel.erp.service.model.jpa.quotation;

import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

public enum ECommissionType
{

    UNKNOWN,
    FRAMEWORK_CONTRACT,
    ORDER,
    INTERNAL,
    SUBCONTRACTOR,
    RELEASE_ORDER_CONTRACT

    ;

    private static final Map<String, ECommissionType> LOOKUP;

    static
    {
        // The builder fails on duplicate keys when build is called, so two constants whose names
        // differ only in case would break class initialisation.
        ImmutableMap.Builder<String, ECommissionType> builder = ImmutableMap.builder();
        for (ECommissionType value : ECommissionType.values())
        {
            final String key = ECommissionType.key(value);
            builder.put(key, value);
        }
        LOOKUP = builder.build();
    }

    @Nonnull
    public static Collection<String> allowedKeys()
    {
        return LOOKUP.keySet();
    }

    @NonNull
    public static ECommissionType lookup(
            @NonNull
            final String candidate,
            @NonNull
            final ECommissionType defaultValue)
    {
        // Unmatched input such as "tender" falls back to defaultValue; a null candidate fails
        // Lombok's null check before any lookup happens.
        return lookup(candidate)
                .orElse(defaultValue);
    }

    @NonNull
    public static Optional<ECommissionType> lookup(
            @NonNull
            final String candidate)
    {
        final String key = key(candidate);
        return Optional.ofNullable(LOOKUP.get(key));
    }

    @Nonnull
    private static String key(
            @NonNull
            final ECommissionType item)
    {
        return key(item.name());
    }

    @Nonnull
    private static String key(
            @NonNull
            final String candidate)
    {
        return StringUtils.lowerCase(StringUtils.trimToEmpty(candidate));
    }

}
