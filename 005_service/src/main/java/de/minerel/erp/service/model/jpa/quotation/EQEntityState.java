/*
 * Puts the stage and the state on one ordered scale. Each constant carries an int value, which
 * higher and equal compare. ALL, ALL_VALID and ALL_NON_ARCHIVED are ready-made immutable sets, and
 * the static block builds the same case-insensitive, trimmed name lookup as the sibling enums.
 */
package de.minerel.erp.service.model.jpa.quotation;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * A Q stage structure has multiple states, each with an ordering value, e.g. "COMMISSION_ACTIVE";
 * all archived states share the same negative value.
 */
@RequiredArgsConstructor
public enum EQEntityState
{

    /**
     * UNKNOWN at -1 sits above every archived state at -10 and below all other states.
     */
    UNKNOWN(-1),

    // inquiry
    INQUIRY_TEMPORARY(0),
    INQUIRY_NOTIFIED(1),
    INQUIRY_ARCHIVED(- 10),

    // calculation
    CALCULATION_TEMPORARY(3),
    CALCULATION_ARCHIVED(- 10),

    // quotation
    QUOTATION_TEMPORARY(5),
    QUOTATION_APPROVED(6),
    QUOTATION_SUBMITTED(7),
    QUOTATION_DESIGNATED_COMMISSION(8),
    QUOTATION_ARCHIVED(- 10),

    // commission
    COMMISSION_TEMPORARY(10),
    COMMISSION_REWORK(11),
    COMMISSION_ACTIVE(12),
    COMMISSION_CLOSED(13),
    COMMISSION_ARCHIVED(- 10)
    ;

    /**
     * Only this value is compared, never the ordinal, so higher and equal ignore declaration
     * order.
     */
    private final int value;

    public static final Iterable<EQEntityState> ALL
            = ImmutableSet.copyOf(EQEntityState.values());

    public static final Iterable<EQEntityState> ALL_VALID
            = ImmutableSet.copyOf(Arrays.stream(EQEntityState.values()).filter(item -> item != EQEntityState.UNKNOWN).iterator());

    /**
     * The filter goes by name suffix, so UNKNOWN stays in this set, and any added constant whose
     * name ends in "ARCHIVED" drops out automatically.
     */
    public static final Iterable<EQEntityState> ALL_NON_ARCHIVED
            = ImmutableSet.copyOf(Arrays.stream(EQEntityState.values())
                                        .filter(item -> ! StringUtils.endsWithIgnoreCase(item.name(), "ARCHIVED"))
                                        .iterator());

    public boolean higher(
            @NonNull
            final EQEntityState entityState)
    {
        // Archived states never rank above one another:
        // INQUIRY_ARCHIVED.higher(COMMISSION_ARCHIVED) compares -10 > -10 and is false.
        // QUOTATION_APPROVED.higher(INQUIRY_NOTIFIED) compares 6 > 1 and is true.
        return this.value > entityState.value;
    }

    public boolean equal(
            @NonNull
            final EQEntityState entityState)
    {
        // Equality is by value, so any two archived states count as equal here even though they
        // are different constants.
        return this.value == entityState.value;
    }

    private static final Map<String, EQEntityState> LOOKUP;

    static
    {
        ImmutableMap.Builder<String, EQEntityState> builder = ImmutableMap.builder();
        for (EQEntityState value : EQEntityState.values())
        {
            final String key = EQEntityState.key(value);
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
    public static EQEntityState lookup(
            @NonNull
            final String candidate,
            @NonNull
            final EQEntityState defaultValue)
    {
        return lookup(candidate)
                .orElse(defaultValue);
    }

    @NonNull
    public static Optional<EQEntityState> lookup(
            @NonNull
            final String candidate)
    {
        final String key = key(candidate);
        // Input is trimmed and lower-cased first, so " commission_active " finds
        // COMMISSION_ACTIVE; an unmatched name gives an empty Optional.
        return Optional.ofNullable(LOOKUP.get(key));
    }

    @Nonnull
    private static String key(
            @NonNull
            final EQEntityState item)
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
