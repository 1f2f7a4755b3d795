/*
 * Enumerates stage number types and converts text to them by trimmed, lower-cased name.
 * TYPE_MAPPING maps each EQStageType to its number type, and messageCode supplies a key for
 * translation. The LOOKUP map and TYPE_MAPPING are both immutable and filled during class
 * initialisation. Several stage types share one target: both addendum stage types go to ADDENDUM,
 * and three cost-unit or cost-estimate types go to COST_UNIT, so the mapping cannot be inverted.
 */
package de.minerel.erp.service.model.jpa.quotation;

import com.google.common.collect.ImmutableMap;

import de.minerel.erp.service.model.internal.message.Translatable;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>the type of stage number in a stage context. This defines the type of the stage</p>
 */
public enum EQStageNumberType
implements Translatable
{
    /**
     * No stage type in TYPE_MAPPING leads to UNKNOWN; a stage type absent from the mapping makes
     * get return null instead.
     */
    UNKNOWN,
    INQUIRY,
    CALCULATION,
    QUOTATION,
    COMMISSION,
    ADDENDUM,
    COST_UNIT,;

    private static final Map<String, EQStageNumberType> LOOKUP;

    static
    {
        ImmutableMap.Builder<String, EQStageNumberType> builder = ImmutableMap.builder();
        for (EQStageNumberType value : EQStageNumberType.values())
        {
            final String key = EQStageNumberType.key(value);
            builder.put(key, value);
        }
        LOOKUP = builder.build();
    }

    @Nonnull
    public static Collection<String> allowedKeys()
    {
        // Returns lower-cased names such as "cost_unit", which are the accepted inputs after
        // normalisation.
        return LOOKUP.keySet();
    }

    @NonNull
    public static EQStageNumberType lookup(
            @NonNull
            final String candidate,
            @NonNull
            final EQStageNumberType defaultValue)
    {
        return lookup(candidate)
                .orElse(defaultValue);
    }

    @NonNull
    public static Optional<EQStageNumberType> lookup(
            @NonNull
            final String candidate)
    {
        final String key = key(candidate);
        // A blank or unmatched candidate yields an empty Optional rather than UNKNOWN.
        return Optional.ofNullable(LOOKUP.get(key));
    }

    @Nonnull
    private static String key(
            @NonNull
            final EQStageNumberType item)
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

    /**
     * a mapping from stage type to stage number type
     */
    public static final Map<EQStageType, EQStageNumberType> TYPE_MAPPING
            = ImmutableMap
            .<EQStageType, EQStageNumberType>builder()
            .put(EQStageType.INQUIRY, INQUIRY)
            .put(EQStageType.CALCULATION, CALCULATION)
            .put(EQStageType.QUOTATION, QUOTATION)
            .put(EQStageType.COMMISSION, COMMISSION)
            .put(EQStageType.COMMISSION__ADDENDUM, ADDENDUM)
            .put(EQStageType.COST_UNIT__ADDENDUM, ADDENDUM)
            .put(EQStageType.COMMISSION__COST_UNIT, COST_UNIT)
            .put(EQStageType.COMMISSION__COST_UNIT__CE, COST_UNIT)
            .put(EQStageType.COMMISSION__COST_ESTIMATE, COST_UNIT)
            .build();

    /**
     * a unique message code for the enum item
     *
     * @return the message code
     */
    @Nonnull
    @Override
    public String messageCode()
    {
        // This lower-cases name() directly instead of calling key, with the same result because
        // names have no blanks: COST_UNIT gives "enum.stage_number_type.cost_unit".
        return "enum.stage_number_type." + StringUtils.lowerCase(name());
    }
}
