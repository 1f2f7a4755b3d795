/*
 * Lists the cost center match types, each with a short string value that serves as both a lookup
 * key and the suffix of its translation message code. A static table built once at class load maps
 * normalized keys to constants. The lookup methods normalize caller input the same way, so
 * matching ignores surrounding whitespace and letter case.
 */
package de.minerel.erp.service.model.internal.costcenter;

import com.google.common.collect.ImmutableMap;

import de.minerel.erp.service.model.internal.message.Translatable;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

public enum ECostCenterFilterType
    implements Translatable
{
    ALL("all"),
    EQ("eq"),
    STARTS_WITH("sw");

    private final String value;

    ECostCenterFilterType(@NonNull final String value)
    {
        this.value = value;
    }

    private static final Map<String, ECostCenterFilterType> LOOKUP;

    /**
     * Runs after the constants exist, so values() is complete; build throws
     * IllegalArgumentException if two constants normalize to the same key.
     */
    static
    {
        final ImmutableMap.Builder<String, ECostCenterFilterType> builder = new ImmutableMap.Builder<>();
        for (final ECostCenterFilterType value : ECostCenterFilterType.values())
        {
            builder.put(ECostCenterFilterType.key(value), value);
        }
        LOOKUP = builder.build();
    }

    @Nonnull
    public static Collection<String> allowedKeys()
    {
        // Returns the normalized keys all, eq and sw as an immutable set.
        return ECostCenterFilterType.LOOKUP.keySet();
    }

    @NonNull
    public static ECostCenterFilterType lookup(@NonNull final String candidate,
        @NonNull final ECostCenterFilterType defaultValue)
    {
        // Falls back to defaultValue when the candidate matches no key.
        return ECostCenterFilterType.lookup(candidate).orElse(defaultValue);
    }

    @NonNull
    public static Optional<ECostCenterFilterType> lookup(@NonNull final String candidate)
    {
        // Example: " EQ " trims to "EQ" and lowercases to "eq", which finds EQ; an unknown key
        // yields an empty Optional.
        final String key = ECostCenterFilterType.key(candidate);
        return Optional.ofNullable(ECostCenterFilterType.LOOKUP.get(key));
    }

    @Nonnull
    private static String key(@NonNull final ECostCenterFilterType item)
    {
        return ECostCenterFilterType.key(item.getValue());
    }

    @Nonnull
    private static String key(@NonNull final String candidate)
    {
        return StringUtils.lowerCase(StringUtils.trimToEmpty(candidate));
    }

    @Override
    @Nonnull
    public String messageCode()
    {
        // Example: STARTS_WITH produces "enum.cost_center_filter.sw".
        return "enum.cost_center_filter." + this.value;
    }

    public String getValue()
    {
        return this.value;
    }
}
