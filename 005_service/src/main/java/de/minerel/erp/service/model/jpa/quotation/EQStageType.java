/*
 * Enumerates the stage types a quotation tree can hold and groups them into fixed, immutable
 * collections that decide which stages take part in invoicing, measurement, copying, budgets,
 * propagation, search and similar rules. A static block first builds a case-insensitive map from
 * each constant's trimmed, lowercased name to the constant. The two lookup methods normalize their
 * input the same way before querying that map, returning either an Optional or a caller-supplied
 * default. Static fields initialize in textual order, so a collection built from another one, such
 * as the propagation recipients built from ADDENDUM_TYPES, must stay below it. messageCode derives
 * the translation key from the lowercased name.
 */
package de.minerel.erp.service.model.jpa.quotation;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Multimap;

import de.minerel.erp.service.model.internal.message.Translatable;
import de.minerel.erp.service.model.jpa.shared.EPositionType;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("unused")
public enum EQStageType implements Translatable
{
    /**
     * Fallback constant that belongs to none of the grouping collections below, not even ALL or
     * SEARCH_TYPES, although lookup still resolves "unknown" to it and callers can pass it as the
     * default.
     */
    UNKNOWN,
    INQUIRY,
    CALCULATION,
    QUOTATION,
    COMMISSION,
    /**
     * Double underscores are kept as they are in both the lookup key and the message code, e.g.
     * this constant has key commission__addendum and message code
     * enum.stage_type.commission__addendum.
     */
    COMMISSION__ADDENDUM,
    COMMISSION__COST_ESTIMATE,
    COMMISSION__COST_UNIT,
    COMMISSION__COST_UNIT__CE,
    COST_UNIT__ADDENDUM;

    /**
     * Maps each normalized (trimmed, lowercased) name to its constant; it is filled once by the
     * static block below and never changes after class initialization.
     */
    private static final Map<String, EQStageType> LOOKUP;

    static
    {
        // ImmutableMap.Builder rejects duplicate keys at build(), so two constants that normalized
        // to the same lowercase name would make class initialization fail.
        final ImmutableMap.Builder<String, EQStageType> builder = ImmutableMap.builder();
        // values() already works here because enum constants are created before any static block
        // of the enum runs.
        for (final EQStageType value : values())
        {
            // Uses the same normalization as lookup(String), so a candidate matches when it equals
            // a constant's name ignoring case and surrounding whitespace.
            final String key = key(value);
            builder.put(key, value);
        }

        LOOKUP = builder.build();
    }

    /**
     * W A R N I N G !!!
     * <p>
     * Do not change the placement of this after the Map LOOKUP above!
     * <p>
     */
    @Nonnull
    public static Iterable<EQStageType> FLAG_MEASUREMENT_WO_COMMISSION_STAGE_TYPES = ImmutableList.of( //
                                                                                                       QUOTATION, //
                                                                                                       COMMISSION__ADDENDUM, //
                                                                                                       COST_UNIT__ADDENDUM, //
                                                                                                       COMMISSION__COST_ESTIMATE //
    );
    /**
     * Only the commission stage and its two cost unit types; addenda, the cost estimate and the
     * stages before commission are not invoice-accountable. As an ImmutableList it iterates in the
     * listed order.
     */
    @Nonnull
    public static Iterable<EQStageType> INVOICE_ACCOUNTABLE_STAGE_TYPES = ImmutableList.of( //
                                                                                            COMMISSION, //
                                                                                            COMMISSION__COST_UNIT, //
                                                                                            COMMISSION__COST_UNIT__CE //
    );

    /**
     * Superset of INVOICE_ACCOUNTABLE_STAGE_TYPES that adds both addendum types; PSX_NOTIFY_TYPES
     * below is assigned this same list object during class initialization, so its contents define
     * both groups.
     */
    @Nonnull
    public static Iterable<EQStageType> MEASUREMENT_ACCOUNTABLE_STAGE_TYPES = ImmutableList.of( //
                                                                                                COMMISSION, //
                                                                                                COMMISSION__ADDENDUM, //
                                                                                                COMMISSION__COST_UNIT, //
                                                                                                COMMISSION__COST_UNIT__CE, //
                                                                                                COST_UNIT__ADDENDUM //
    );

    /**
     * Stages PSX is told about: the ones measurements (and so release orders) are written on.
     */
    @Nonnull
    public static final Iterable<EQStageType> PSX_NOTIFY_TYPES = MEASUREMENT_ACCOUNTABLE_STAGE_TYPES;

    /**
     * Commission plus both addendum types; neither cost unit type nor the cost estimate is in this
     * group.
     */
    @Nonnull
    public static Iterable<EQStageType> CHANGE_IN_QUANTITY_VALIDATION_STAGE_TYPES = ImmutableList.of( //
                                                                                                       COMMISSION, //
                                                                                                       COMMISSION__ADDENDUM, //
                                                                                                       COST_UNIT__ADDENDUM //
    );

    /**
     * QUOTATION together with commission and both cost unit types; addenda and the cost estimate
     * are left out.
     */
    @Nonnull
    public static Iterable<EQStageType> ENTITY_AUTOCOMPLETE_STAGE_TYPES = ImmutableList.of( //
                                                                                            COMMISSION, //
                                                                                            COMMISSION__COST_UNIT, //
                                                                                            COMMISSION__COST_UNIT__CE, //
                                                                                            QUOTATION //
    );

    /**
     * ImmutableMultimap.of takes alternating key and value arguments, giving parent-to-child
     * pairs: COMMISSION has two children (COMMISSION__COST_UNIT and COMMISSION__COST_UNIT__CE) and
     * COMMISSION__COST_UNIT has one (COST_UNIT__ADDENDUM). get on any other type, e.g. QUOTATION,
     * returns an empty collection rather than null.
     */
    @Nonnull
    public static Multimap<EQStageType, EQStageType> CHILD_STAGE_TYPES = ImmutableMultimap.of( //
                                                                                               COMMISSION, //
                                                                                               COMMISSION__COST_UNIT, //
                                                                                               //
                                                                                               COMMISSION, //
                                                                                               COMMISSION__COST_UNIT__CE, //
                                                                                               //
                                                                                               COMMISSION__COST_UNIT, //
                                                                                               COST_UNIT__ADDENDUM //
    );

    /**
     * Both addendum types; STAGE_PROPAGATION_RECIPIENTS copies this set, so it depends on this
     * field being initialized first.
     */
    @Nonnull
    public static final Iterable<EQStageType> ADDENDUM_TYPES = ImmutableSet.of( //
                                                                                COMMISSION__ADDENDUM, //
                                                                                COST_UNIT__ADDENDUM //
    );

    /**
     * Both cost unit types, the same two that VERSIONABLE_CHILDS lists and that COMMISSION has as
     * children in CHILD_STAGE_TYPES.
     */
    @Nonnull
    public static final Iterable<EQStageType> COST_UNIT_TYPES = ImmutableSet.of( //
                                                                                 COMMISSION__COST_UNIT, //
                                                                                 COMMISSION__COST_UNIT__CE //
    );

    /**
     * Every constant declared from COMMISSION onward, that is all types except UNKNOWN, INQUIRY,
     * CALCULATION and QUOTATION.
     */
    @Nonnull
    public static final Iterable<EQStageType> STAGE_FOLDER_TYPES = ImmutableSet.of( // //
                                                                                    COMMISSION, //
                                                                                    COMMISSION__COST_UNIT, //
                                                                                    COMMISSION__ADDENDUM, //
                                                                                    COMMISSION__COST_ESTIMATE, //
                                                                                    COMMISSION__COST_UNIT__CE, //
                                                                                    COST_UNIT__ADDENDUM //
    );

    /**
     * Declared as ImmutableSet, which exposes contains, unlike the Iterable-typed fields; it
     * covers every type except UNKNOWN, INQUIRY and COMMISSION.
     */
    public static final ImmutableSet<EQStageType> STAGE_COPY_ALLOWED_TYPES = ImmutableSet.of( //
                                                                                              EQStageType.CALCULATION, //
                                                                                              EQStageType.QUOTATION, //
                                                                                              EQStageType.COMMISSION__ADDENDUM, //
                                                                                              EQStageType.COMMISSION__COST_ESTIMATE, //
                                                                                              EQStageType.COMMISSION__COST_UNIT, //
                                                                                              EQStageType.COMMISSION__COST_UNIT__CE, //
                                                                                              EQStageType.COST_UNIT__ADDENDUM //
    );

    /**
     * Subset of STAGE_COPY_ALLOWED_TYPES limited to CALCULATION and QUOTATION.
     */
    public static final ImmutableSet<EQStageType> STAGE_COPY_POSITION_TYPES = ImmutableSet.of( //
                                                                                               EQStageType.CALCULATION, //
                                                                                               EQStageType.QUOTATION //
    );

    /**
     * COMMISSION is the only versionable type; its two cost unit children in CHILD_STAGE_TYPES
     * make up VERSIONABLE_CHILDS below.
     */
    public static final Iterable<EQStageType> VERSIONABLE = ImmutableSet.of( //
                                                                             COMMISSION //
    );

    public static final Iterable<EQStageType> VERSIONABLE_CHILDS = ImmutableSet.of( //
                                                                                     COMMISSION__COST_UNIT, //
                                                                                     COMMISSION__COST_UNIT__CE //
    );

    /**
     * A one-element set despite the singular name: only QUOTATION is locked by default.
     */
    public static final ImmutableSet<EQStageType> DEFAULT_LOCKED_STAGE_TYPE = ImmutableSet.of( //
                                                                                                QUOTATION //
    );

    /**
     * types of positions that can be imported into a stage
     */
    public static final ImmutableSet<EPositionType> STAGE_IMPORTABLE_POSITION_TYPES = ImmutableSet.of( //
                                                                                                       EPositionType.COMMENT, //
                                                                                                       EPositionType.STANDARD, //
                                                                                                       EPositionType.CORRECTION, //
                                                                                                       EPositionType.REMARK, //
                                                                                                       EPositionType.JUMBO, //
                                                                                                       EPositionType.JUMBO_INTERNAL_TYPE_A //
    );

    /**
     * Same as STAGE_IMPORTABLE_POSITION_TYPES plus EPositionType.JUMBO_INTERNAL_TYPE_B, the one
     * position type that can be imported into a measurement but not into a stage.
     */
    public static final ImmutableSet<EPositionType> MEASUREMENT_IMPORTABLE_POSITION_TYPES = ImmutableSet.of( //
                                                                                                             EPositionType.COMMENT, //
                                                                                                             EPositionType.STANDARD, //
                                                                                                             EPositionType.CORRECTION, //
                                                                                                             EPositionType.REMARK, //
                                                                                                             EPositionType.JUMBO, //
                                                                                                             EPositionType.JUMBO_INTERNAL_TYPE_A, //
                                                                                                             EPositionType.JUMBO_INTERNAL_TYPE_B //
    );

    /**
     * these stage types allow to have duplicate positions
     */
    public static final Iterable<EQStageType> STAGE_DUPLICATE_POSITIONS_ALLOWED_TYPES = ImmutableSet.of( //
                                                                                                 COMMISSION__COST_ESTIMATE, //
                                                                                                 COMMISSION__COST_UNIT__CE //
    );

    /**
     * All nine constants except UNKNOWN, in declaration order; SEARCH_TYPES below is the same
     * minus COMMISSION__COST_ESTIMATE.
     */
    public static final Iterable<EQStageType> ALL = ImmutableSet.of( //
                                                                     INQUIRY, //
                                                                     CALCULATION, //
                                                                     QUOTATION, //
                                                                     COMMISSION, //
                                                                     COMMISSION__ADDENDUM, //
                                                                     COMMISSION__COST_ESTIMATE, //
                                                                     COMMISSION__COST_UNIT, //
                                                                     COMMISSION__COST_UNIT__CE, //
                                                                     COST_UNIT__ADDENDUM //
    );

    /**
     * Same two members as ADDENDUM_TYPES, kept as a separate set.
     */
    @Nonnull
    public static final Iterable<EQStageType> BUDGET_TYPES_ADDENDUM = ImmutableSet.of( //
                                                                                       COMMISSION__ADDENDUM, //
                                                                                       COST_UNIT__ADDENDUM //
    );

    @Nonnull
    public static final Iterable<EQStageType> BUDGET_TYPES_COMMISSION = ImmutableSet.of( //
                                                                                         COMMISSION //
    );

    /**
     * Union of BUDGET_TYPES_COMMISSION, BUDGET_TYPES_ADDENDUM and both cost unit types; it holds
     * the same five types as DEGREE_OF_FULFILMENT_TYPES_ENTITY and
     * MEASUREMENT_ACCOUNTABLE_STAGE_TYPES, only in a different order.
     */
    @Nonnull
    public static final Iterable<EQStageType> BUDGET_TYPES_ALL = ImmutableSet.of( //
                                                                                  COMMISSION, //
                                                                                  COMMISSION__COST_UNIT, //
                                                                                  COMMISSION__COST_UNIT__CE, //
                                                                                  COMMISSION__ADDENDUM, //
                                                                                  COST_UNIT__ADDENDUM //
    );

    @Nonnull
    public static final Iterable<EQStageType> DEGREE_OF_FULFILMENT_TYPES_ENTITY = ImmutableSet.of( //
                                                                                                   COMMISSION, //
                                                                                                   COMMISSION__ADDENDUM, //
                                                                                                   COST_UNIT__ADDENDUM, //
                                                                                                   COMMISSION__COST_UNIT, //
                                                                                                   COMMISSION__COST_UNIT__CE //
    );

    /**
     * Every type that is not an addendum, apart from UNKNOWN, INQUIRY and
     * COMMISSION__COST_ESTIMATE.
     */
    @Nonnull
    public static final Iterable<EQStageType> ZERO_ADDENDUM_NUMBER = ImmutableSet.of( //
                                                                                      COMMISSION, //
                                                                                      QUOTATION, //
                                                                                      CALCULATION, //
                                                                                      COMMISSION__COST_UNIT, //
                                                                                      COMMISSION__COST_UNIT__CE //
    );

    /**
     * Stage types that can be ACTIVE and are closed by the job once their grace period has passed.
     */
    @Nonnull
    public static final Iterable<EQStageType> AUTO_CLOSEABLE_STAGE_TYPES = ImmutableSet.of( //
                                                                                            COMMISSION, //
                                                                                            COMMISSION__COST_UNIT, //
                                                                                            COMMISSION__COST_UNIT__CE //
    );

    /**
     * COMMISSION is the only sender; the recipients below are its descendants in CHILD_STAGE_TYPES
     * (both cost unit types and COST_UNIT__ADDENDUM) plus COMMISSION__ADDENDUM.
     */
    @Nonnull
    public static final Iterable<EQStageType> STAGE_PROPAGATION_SENDERS = ImmutableSet.of( //
                                                                                           COMMISSION //
    );

    /**
     * Built with a builder so that ADDENDUM_TYPES can be added in. Because static fields
     * initialize top to bottom, moving this above ADDENDUM_TYPES would hand addAll a null
     * reference and class initialization would fail.
     */
    @Nonnull
    public static final Iterable<EQStageType> STAGE_PROPAGATION_RECIPIENTS = ImmutableSet.<EQStageType>builder()
                                                                                         .add(COMMISSION__COST_UNIT, COMMISSION__COST_UNIT__CE)
                                                                                         .addAll(ADDENDUM_TYPES)
                                                                                         .build();

    /**
     * ImmutableSet keeps insertion order, so iteration follows the order listed here.
     */
    @Nonnull
    public static final Iterable<EQStageType> SEARCH_TYPES = ImmutableSet.of( //
                                                                              INQUIRY, //
                                                                              CALCULATION, //
                                                                              QUOTATION, //
                                                                              COMMISSION, //
                                                                              COMMISSION__ADDENDUM, //
                                                                              COMMISSION__COST_UNIT, //
                                                                              COMMISSION__COST_UNIT__CE, //
                                                                              COST_UNIT__ADDENDUM //
    );

    /**
     * Returns the normalized keys, e.g. inquiry or commission__cost_unit, and includes unknown;
     * the key set of the immutable map cannot be modified.
     */
    @Nonnull
    public static Collection<String> allowedKeys()
    {
        return LOOKUP.keySet();
    }

    @NonNull
    public static EQStageType lookup(
            @NonNull final String candidate,
            @NonNull final EQStageType defaultValue
    )
    {
        return lookup(candidate)
                .orElse(defaultValue);
    }

    /**
     * Normalizes the candidate the same way as the map keys and returns Optional.empty() when no
     * constant matches, e.g. for "offer"; "UNKNOWN" in any case matches the UNKNOWN constant.
     */
    @NonNull
    public static Optional<EQStageType> lookup(
            @NonNull final String candidate
    )
    {
        final String key = key(candidate);
        // LOOKUP.get returns null for a missing key, which ofNullable turns into an empty
        // Optional.
        return Optional.ofNullable(LOOKUP.get(key));
    }

    /**
     * Keys a constant by its declared name, so map entries and lookups share one normalization.
     */
    @Nonnull
    private static String key(
            @NonNull final EQStageType item
    )
    {
        return key(item.name());
    }

    @Nonnull
    private static String key(
            @NonNull final String candidate
    )
    {
        // Strips surrounding whitespace, then lowercases; e.g. "  COST_UNIT__ADDENDUM\t" becomes
        // cost_unit__addendum.
        return StringUtils.lowerCase(StringUtils.trimToEmpty(candidate));
    }

    @Nonnull
    @Override
    public String messageCode()
    {
        // Lowercases the name without trimming, which changes nothing for enum names; e.g.
        // COMMISSION__COST_UNIT__CE gives enum.stage_type.commission__cost_unit__ce.
        return "enum.stage_type." + StringUtils.lowerCase(this.name());
    }
}
