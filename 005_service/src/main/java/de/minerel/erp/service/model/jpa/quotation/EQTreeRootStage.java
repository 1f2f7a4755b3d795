/*
 * Enumerates the root stages that a quotation tree groups its stages under and maps each root to
 * the EQStageType values that belong below it. As in EQStageType, a static block builds a map from
 * each trimmed, lowercased name to its constant. The lookup methods normalize input the same way
 * and return an Optional or a supplied default. messageCode derives the translation key from the
 * name.
 */
package de.minerel.erp.service.model.jpa.quotation;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;

import de.minerel.erp.service.model.internal.message.Translatable;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

public enum EQTreeRootStage implements Translatable
{
    /**
     * Fallback constant that is in neither ROOT_STAGE_TYPES nor ROOT_STAGE_TYPE_CHILDREN, although
     * lookup still resolves "unknown" to it.
     */
    UNKNOWN,
    INQUIRY,
    CALCULATION,
    QUOTATION,
    COMMISSION,
    ADDENDUM,
    /**
     * Left out of ROOT_STAGE_TYPES and given no children in ROOT_STAGE_TYPE_CHILDREN, so
     * get(COST_UNIT) returns an empty collection; neither cost unit stage type is mapped under any
     * root.
     */
    COST_UNIT,
    COST_ESTIMATE;

    private static final Map<String, EQTreeRootStage> LOOKUP;

    static
    {
        final ImmutableMap.Builder<String, EQTreeRootStage> builder = ImmutableMap.builder();
        for (final EQTreeRootStage value : values())
        {
            final String key = key(value);
            builder.put(key, value);
        }

        LOOKUP = builder.build();
    }

    /**
     * Ordered list that differs from declaration order: COMMISSION, ADDENDUM and COST_ESTIMATE
     * come first, then QUOTATION, CALCULATION and INQUIRY.
     */
    @Nonnull
    public static Iterable<EQTreeRootStage> ROOT_STAGE_TYPES = ImmutableList.of( //
                                                                                 COMMISSION, //
                                                                                 ADDENDUM, //
                                                                                 COST_ESTIMATE, //
                                                                                 QUOTATION, //
                                                                                 CALCULATION, //
                                                                                 INQUIRY //
    );

    /**
     * ADDENDUM is the only root with two stage types, COMMISSION__ADDENDUM and
     * COST_UNIT__ADDENDUM. COST_ESTIMATE maps to COMMISSION__COST_ESTIMATE, and each other listed
     * root maps to the stage type of the same name. inverse() gives the stage-to-root direction.
     */
    @Nonnull
    public static ImmutableMultimap<EQTreeRootStage, EQStageType> ROOT_STAGE_TYPE_CHILDREN = ImmutableMultimap.<EQTreeRootStage, EQStageType>builder() //
                                                                                                              .put(COMMISSION, EQStageType.COMMISSION) //
                                                                                                              .put(ADDENDUM, EQStageType.COMMISSION__ADDENDUM) //
                                                                                                              .put(ADDENDUM, EQStageType.COST_UNIT__ADDENDUM) //
                                                                                                              .put(COST_ESTIMATE, EQStageType.COMMISSION__COST_ESTIMATE) //
                                                                                                              .put(QUOTATION, EQStageType.QUOTATION) //
                                                                                                              .put(CALCULATION, EQStageType.CALCULATION) //
                                                                                                              .put(INQUIRY, EQStageType.INQUIRY) //
                                                                                                              .build();

    @Nonnull
    public static Collection<String> allowedKeys()
    {
        return LOOKUP.keySet();
    }

    @NonNull
    public static EQTreeRootStage lookup(
            @NonNull final String candidate,
            @NonNull final EQTreeRootStage defaultValue
    )
    {
        return lookup(candidate)
                .orElse(defaultValue);
    }

    @NonNull
    public static Optional<EQTreeRootStage> lookup(
            @NonNull final String candidate
    )
    {
        final String key = key(candidate);
        return Optional.ofNullable(LOOKUP.get(key));
    }

    @Nonnull
    private static String key(
            @NonNull final EQTreeRootStage item
    )
    {
        return key(item.name());
    }

    @Nonnull
    private static String key(
            @NonNull final String candidate
    )
    {
        // Shared normalization for map keys and lookups, e.g. " Addendum " becomes addendum and
        // resolves to ADDENDUM.
        return StringUtils.lowerCase(StringUtils.trimToEmpty(candidate));
    }

    @Nonnull
    @Override
    public String messageCode()
    {
        // Same scheme as EQStageType with the prefix enum.tree_root_stage., e.g. COST_ESTIMATE
        // gives enum.tree_root_stage.cost_estimate.
        return "enum.tree_root_stage." + StringUtils.lowerCase(this.name());
    }
}
