/*
 * Enumerates the states a stage can be in and groups them into fixed immutable sets and lists for
 * accounting, measurement, budgeting and versioning. Text is resolved through a LOOKUP map keyed
 * by trimmed, lower-cased names built in the static block, and messageCode derives translation
 * keys from the same normalised name. The groups are written out by hand, so a new constant
 * belongs to none of them until added explicitly. The two budget groups overlap: ACTIVE, CLOSED
 * and REWORK are in both, while ARCHIVED and TEMPORARY appear only where versions are ignored.
 */
package de.minerel.erp.service.model.jpa.quotation;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import de.minerel.erp.service.model.internal.message.Translatable;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

public enum EQStageState
implements Translatable
{

    /**
     * UNKNOWN is left out of every group below, including ALL_VALID.
     */
    UNKNOWN,
    TEMPORARY,
    REWORK,
    NOTIFIED,
    ACTIVE,
    CLOSED,
    ARCHIVED,
    // OFFER
    // --------------------------------------------------
    APPROVED,
    SUBMITTED,
    COMMISSIONED,
    DESIGNATED_COMMISSION,
    DESIGNATED_COST_UNIT,
    ACCEPTED,
    REJECTED

    ;

    private static final Map<String, EQStageState> LOOKUP;

    static
    {
        ImmutableMap.Builder<String, EQStageState> builder = ImmutableMap.builder();
        for (EQStageState value : EQStageState.values())
        {
            final String key = EQStageState.key(value);
            builder.put(key, value);
        }
        // The block runs after all constants exist, so values() covers all 14. The group fields
        // further down are initialised later, in textual order.
        LOOKUP = builder.build();
    }

    @Nonnull
    public static Collection<String> allowedKeys()
    {
        // The returned keys are lower-cased, e.g. "designated_commission", not the declared
        // constant names.
        return LOOKUP.keySet();
    }

    @NonNull
    public static EQStageState lookup(
            @NonNull
            final String candidate,
            @NonNull
            final EQStageState defaultValue)
    {
        return lookup(candidate)
                .orElse(defaultValue);
    }

    @NonNull
    public static Optional<EQStageState> lookup(
            @NonNull
            final String candidate)
    {
        final String key = key(candidate);
        // Matching ignores case and outer blanks: " Designated_Cost_Unit " resolves to
        // DESIGNATED_COST_UNIT, while "" finds nothing.
        return Optional.ofNullable(LOOKUP.get(key));
    }

    @Nonnull
    private static String key(
            @NonNull
            final EQStageState item)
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

    // ----------------------------------------------------------------------------------------------------------------

    @Nonnull
    public static Iterable<EQStageState> ACCOUNTABLE_STAGE_STATES
            = ImmutableList.of(ACTIVE, CLOSED);

    @Nonnull
    public static Iterable<EQStageState> ADDITIONAL_MEASUREMENT_STAGE_STATES
            = ImmutableList.of(DESIGNATED_COST_UNIT);

    /**
     * Holds every constant except UNKNOWN, 13 in all; ImmutableSet.of keeps the listed order when
     * iterated.
     */
    @Nonnull
    public static final Collection<EQStageState> ALL_VALID
            = ImmutableSet.of(TEMPORARY, NOTIFIED, REWORK, ACTIVE, CLOSED, ARCHIVED, APPROVED, SUBMITTED, COMMISSIONED,
                              DESIGNATED_COMMISSION, DESIGNATED_COST_UNIT, ACCEPTED, REJECTED);

    /**
     * Equals ALL_VALID minus ARCHIVED, 12 states; the two lists must be kept in step by hand when
     * a state is added.
     */
    @Nonnull
    public static final Collection<EQStageState> ALL_STATES_WITHOUT_ARCHIVED
            = ImmutableSet.of(TEMPORARY, NOTIFIED, REWORK, ACTIVE, CLOSED, APPROVED, SUBMITTED, COMMISSIONED,
                              DESIGNATED_COMMISSION, DESIGNATED_COST_UNIT, ACCEPTED, REJECTED);

    /**
     * the stages for which the flag {@code can_measure_wo_commission} may be set to true
     */
    @Nonnull
    public static final Iterable<EQStageState> FLAG_MEASUREMENT_WO_COMMISSION_STAGE_STATES = ImmutableSet
            .of(TEMPORARY, APPROVED, SUBMITTED, DESIGNATED_COMMISSION);

    /**
     * a stage state set of those states that consider the version which is selected
     */
    @Nonnull
    public static final Iterable<EQStageState> BUDGET_STATES__CONSIDER_VERSION = ImmutableSet
            .of(ACTIVE, CLOSED, REWORK);

    /**
     * a stage state set of those states that do not differentiate between versions
     */
    @Nonnull
    public static final Iterable<EQStageState> BUDGET_STATES__IGNORE_VERSION = ImmutableSet
            .of(ACTIVE, CLOSED, REWORK, ARCHIVED, TEMPORARY);

    /**
     * a set of child stage states that are allowed to be found in a versioned stack
     */
    public static final Iterable<EQStageState> VERSIONABLE_CHILD_STATES = ImmutableSet
            .of(TEMPORARY, ACTIVE);

    /**
     * a unique message code for the enum item
     *
     * @return the message code
     */
    @Nonnull
    @Override
    public String messageCode()
    {
        // key(this) lower-cases the name, so ACCEPTED yields "enum.stage_state.accepted". Renaming
        // a constant changes both its message code and its lookup key.
        return "enum.stage_state." + key(this);
    }
}
