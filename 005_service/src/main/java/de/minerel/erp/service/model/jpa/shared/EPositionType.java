package de.minerel.erp.service.model.jpa.shared;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

/**
 * Kind of a quotation position, deciding how it is calculated, grouped and printed.
 */
public enum EPositionType
{

    /** unknown - this should never happen */
    UNKNOWN,

    /** standard type */
    STANDARD,

    /** grouping position */
    GROUP,

    /** child position */
    CHILD,

    /**
     * Can be used to enter comments without any impact on the calculations.
     */
    COMMENT,

    /**
     * Mirror of {@link #COMMENT} but with a different behaviour that all {@link QuotationPosition#alternativePositionType} will be
     * set {@link EAlternativePositionType#YES__EXCLUDE_FROM_CALCULATION}.
     */
    REMARK,

    /**
     * A special Type of Position, if modifications have changed the quantity, but NOT the item or character.
     */
    CHANGE_IN_QUANTITY,

    /** A label-only type with just a simple difference: reflects on {@link QuotationPosition#costGroup} */
    CORRECTION,

    /**
     * Mirror of {@link #GROUP} but a different behaviour when its {@link QuotationItem#itemName} is used from which the values will
     * be read.
     */
    JUMBO,

    /**
     * Mirror of {@link #GROUP} but a different behaviour when its {@link QuotationItem#itemName} is used from which the values will
     * be read.
     */
    JUMBO_INTERNAL_TYPE_A,

    /**
     * Mirror of {@link #GROUP} but a different behaviour when its {@link QuotationItem#itemName} is used from which the values will
     * be read.
     */
    JUMBO_INTERNAL_TYPE_B,

    /**
     * Mirror of {@link #GROUP} but a different behaviour when its {@link QuotationItem#itemName} is used from which the values will
     * be read.
     */
    JUMBO_INTERNAL_TYPE_C,

    /**
     * Used to Mark a position, which has been deleted. Note: No remarks of alternative positions allowed. If remarks of previous
     * child positions have to be treated as part of deletion, update {@link QuotationPosition#deletedParent}
     */
    DELETED;

    /**
     * Types that carry wage and value amounts; JUMBO_INTERNAL_TYPE_C is left out here though it is
     * in JUMBO_ANY.
     */
    public static final Iterable<EPositionType> WAGE_AND_VALUE_TYPES = ImmutableSet.of(
            STANDARD, CHANGE_IN_QUANTITY, JUMBO, JUMBO_INTERNAL_TYPE_A, JUMBO_INTERNAL_TYPE_B);

    /**
     * Types that may act as grouping positions.
     */
    public static final Iterable<EPositionType> GROUPING_POSITION_TYPES = ImmutableSet.of(
            STANDARD, CHANGE_IN_QUANTITY, JUMBO);

    // position types that are printed
    public static final Iterable<EPositionType> PRINTABLE_POSITIONS = ImmutableSet.of(
            STANDARD, CHANGE_IN_QUANTITY,
            REMARK,
            JUMBO, JUMBO_INTERNAL_TYPE_A, JUMBO_INTERNAL_TYPE_B
    );

    /**
     * Types allowed as children under a grouping position.
     */
    public static final Iterable<EPositionType> GROUPING_CHILDREN_POSITION_TYPES = ImmutableSet.of(
            STANDARD, CHANGE_IN_QUANTITY, REMARK, JUMBO
    );

    /**
     * Types printed in bold unless configured otherwise.
     */
    public static final Iterable<EPositionType> PRINT_FORMAT_BOLD_DEFAULT = ImmutableSet.of(
            REMARK, COMMENT, GROUP
    );

    /**
     * Any jumbo variant, the parent type and all three internal types.
     */
    public static final Iterable<EPositionType> JUMBO_ANY = ImmutableSet.of(
            JUMBO, JUMBO_INTERNAL_TYPE_A, JUMBO_INTERNAL_TYPE_B, JUMBO_INTERNAL_TYPE_C
    );

    /**
     * The internal jumbo variants only, without the plain JUMBO.
     */
    public static final Iterable<EPositionType> JUMBO_CHILD = ImmutableSet.of(
            JUMBO_INTERNAL_TYPE_A, JUMBO_INTERNAL_TYPE_B, JUMBO_INTERNAL_TYPE_C
    );

    /**
     * Keys are the lowercased constant names, for example "change_in_quantity".
     */
    @Nonnull
    public static Collection<String> allowedKeys()
    {
        return LOOKUP.keySet();
    }

    // an unknown candidate falls back to the given default
    @NonNull
    public static EPositionType lookup(@NonNull final String candidate, @NonNull final EPositionType defaultValue)
    {
        return lookup(candidate).orElse(defaultValue);
    }

    /**
     * Matching ignores case and surrounding whitespace; blank or unknown candidates give an empty
     * result.
     */
    @NonNull
    public static Optional<EPositionType> lookup(@NonNull final String candidate)
    {
        final String key = key(candidate);
        return Optional.ofNullable(LOOKUP.get(key));
    }

    @Nonnull
    private static String key(@NonNull final EPositionType EPositionType)
    {
        return key(EPositionType.name());
    }

    @Nonnull
    private static String key(@NonNull final String candidate)
    {
        // A null candidate becomes an empty key, which matches no constant.
        return StringUtils.lowerCase(StringUtils.trimToEmpty(candidate));
    }

    private static final Map<String, EPositionType> LOOKUP;

    /**
     * Runs after the constants are built, so values() is complete; the builder throws on duplicate
     * keys, which would stop class loading.
     */
    static
    {
        final ImmutableMap.Builder<String, EPositionType> builder = ImmutableMap.builder();
        for (EPositionType value : EPositionType.values())
        {
            final String key = key(value);
            builder.put(key, value);
        }
        LOOKUP = builder.build();
    }

}
