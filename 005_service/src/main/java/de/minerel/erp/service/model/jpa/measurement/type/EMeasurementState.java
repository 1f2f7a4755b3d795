/*
 * Enumerates twelve measurement states, each with a sort number. A map built once in the static
 * block turns free text into a state, keyed by the trimmed, lower-cased constant name. All three
 * lookup forms read that map: one returns an Optional, one falls back to a caller default, and one
 * ends in Validator.throwEnumException. messageCode reuses the same key, so parsing and
 * translation codes share one spelling. The public sets group states for callers, and the maps
 * describe moves between states, either as sets of allowed successors or as single forward and
 * backward steps.
 */
package de.minerel.erp.service.model.jpa.measurement.type;

import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import de.minerel.erp.service.model.internal.fieldname.EField;
import de.minerel.erp.service.model.internal.fieldname.FieldNamesFactory;
import de.minerel.erp.service.model.internal.message.Translatable;
import de.minerel.erp.service.model.jpa.user.EPrivilege;
import de.minerel.erp.service.service.validator.Validator;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;

import lombok.Getter;
import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

/**
 * Measurement State
 */
@SuppressWarnings({ "PMD.FieldNamingConventions", "PMD.ShortVariable", "UnnecessaryFullyQualifiedName" })
public enum EMeasurementState implements Translatable {

    // sort equals the ordinal for every constant except UNKNOWN, which has ordinal 0 but sort -1;
    // TEMPORARY through DELETED run 1 to 11.
    UNKNOWN(-1),
    TEMPORARY(1),
    IN_REVIEW(2),
    APPROVED(3),
    RELEASED(4),
    SUBMITTED(5),
    CONFIRMED(6),
    REJECTED(7),
    IN_ACCOUNTING(8),
    ACCOUNTED(9),
    CLOSED(10),
    DELETED(11),
    ;

    // Maps each normalised key to its constant, for example "in_review" to IN_REVIEW; the map is
    // immutable and iterates in declaration order.
    private static final Map<String, EMeasurementState> LOOKUP;

    static {
        final ImmutableMap.Builder<String, EMeasurementState> builder = ImmutableMap.<String, EMeasurementState>builder();
        for (final EMeasurementState value : EMeasurementState.values()) {
            final String key = EMeasurementState.key(value);
            builder.put(key, value);
        }
        // build() rejects duplicate keys, so two constants whose names differ only in letter case
        // would make class initialisation fail.
        LOOKUP = builder.build();
    }

    @Getter
    private final int sort;

    EMeasurementState(final int sort) {
        this.sort = sort;
    }

    // Returns LOOKUP's unmodifiable key set; lookupFailing hands it to Validator as the list of
    // accepted spellings.
    @Nonnull
    public static Collection<String> allowedKeys() {
        return EMeasurementState.LOOKUP.keySet();
    }

    // Lombok's @NonNull makes a null candidate or default throw NullPointerException before any
    // lookup happens.
    @NonNull
    public static EMeasurementState lookup(@NonNull final String candidate, @NonNull final EMeasurementState defaultValue) {
        return EMeasurementState.lookup(candidate)
                                .orElse(defaultValue);
    }

    @NonNull
    public static Optional<EMeasurementState> lookup(@NonNull final String candidate) {
        // Normalises before the map read, so " Approved " trims to "Approved", lower-cases to
        // "approved" and resolves to APPROVED, while unmatched text gives an empty Optional.
        final String key = EMeasurementState.key(candidate);
        return Optional.ofNullable(EMeasurementState.LOOKUP.get(key));
    }

    @NonNull
    public static EMeasurementState lookupFailing(@NonNull final String candidate) {
        // Reads LOOKUP directly rather than through the Optional variant; the error carries the
        // raw candidate, not its normalised key, plus a supplier of allowedKeys.
        final String key = EMeasurementState.key(candidate);
        final EMeasurementState measurementState = EMeasurementState.LOOKUP.get(key);
        if (null == measurementState) {
            throw Validator.throwEnumException(FieldNamesFactory.simpleFieldName(EField.MEASUREMENT_STATE),
                                               candidate,
                                               EMeasurementState.class,
                                               EMeasurementState::allowedKeys);
        }
        return measurementState;
    }

    @Nonnull
    private static String key(@NonNull final EMeasurementState value) {
        return EMeasurementState.key(value.name());
    }

    // This normaliser is used both for stored keys and for incoming text, so leading or trailing
    // whitespace and letter case never change the result.
    @Nonnull
    private static String key(@NonNull final String candidate) {
        return StringUtils.lowerCase(StringUtils.trimToEmpty(candidate));
    }

    @Nonnull
    @Override
    public String messageCode() {
        // For example IN_REVIEW yields "enum.measurement_state.in_review".
        return "enum.measurement_state." + EMeasurementState.key(this);
    }

    @Nonnull
    public String key() {
        return EMeasurementState.key(this);
    }

    // These are exactly the states with sort 1 to 10. ALL_RELEVANT_FOR_WAGE, CONSTRUCTION_SITE and
    // PSSRO_DISALLOW_NEW_MAIN_MEASUREMENTS hold the same ten members in another iteration order.
    public static final Set<EMeasurementState> ALL_NON_DELETED = ImmutableSet.of(
            TEMPORARY,
            IN_REVIEW,
            APPROVED,
            RELEASED,
            SUBMITTED,
            CONFIRMED,
            REJECTED,
            IN_ACCOUNTING,
            ACCOUNTED,
            CLOSED);

    // Sort 1 to 11, that is, every state except UNKNOWN.
    public static final Set<EMeasurementState> ALL_VALID = ImmutableSet.of(
            TEMPORARY,
            IN_REVIEW,
            APPROVED,
            RELEASED,
            SUBMITTED,
            CONFIRMED,
            REJECTED,
            IN_ACCOUNTING,
            ACCOUNTED,
            CLOSED,
            DELETED);

    // These are the three states missing from
    // MEASUREMENT_STATES_AFFECTED_IN_QUOTATION_POSITION_DELETION, which is the only set here that
    // contains UNKNOWN. Together the two sets cover all twelve states with no overlap.
    public static final Set<EMeasurementState> MEASUREMENT_EDITING_NOT_ALLOWED
            = ImmutableSet.of(
            ACCOUNTED,
            CLOSED,
            DELETED
    );

    public static final Set<EMeasurementState> MEASUREMENT_STATES_AFFECTED_IN_QUOTATION_POSITION_DELETION = ImmutableSet.of(
            UNKNOWN,
            TEMPORARY,
            IN_REVIEW,
            RELEASED,
            SUBMITTED,
            CONFIRMED,
            REJECTED,
            APPROVED,
            IN_ACCOUNTING);

    public static final Set<EMeasurementState> ALL_RELEVANT_FOR_WAGE = ImmutableSet.of(
            TEMPORARY,
            IN_REVIEW,
            RELEASED,
            SUBMITTED,
            CONFIRMED,
            REJECTED,
            APPROVED,
            IN_ACCOUNTING,
            ACCOUNTED,
            CLOSED);

    // Sort 1 to 9: ALL_NON_DELETED without CLOSED. NOT_ACCOUNTED_STATES below is sort 1 to 8.
    public static final Set<EMeasurementState> ALL_RELEVANT_FOR_FULFILMENT_DEGREE = ImmutableSet.of(
            TEMPORARY,
            IN_REVIEW,
            RELEASED,
            SUBMITTED,
            CONFIRMED,
            REJECTED,
            APPROVED,
            IN_ACCOUNTING,
            ACCOUNTED);

    public static final Set<EMeasurementState> CONSTRUCTION_SITE = ImmutableSet.of(
            TEMPORARY,
            IN_REVIEW,
            RELEASED,
            SUBMITTED,
            CONFIRMED,
            REJECTED,
            APPROVED,
            IN_ACCOUNTING,
            ACCOUNTED,
            CLOSED);

    /**
     * Not accounted states.
     */
    public static final Set<EMeasurementState> NOT_ACCOUNTED_STATES = ImmutableSet.of(
            TEMPORARY,
            IN_REVIEW,
            RELEASED,
            SUBMITTED,
            CONFIRMED,
            REJECTED,
            APPROVED,
            IN_ACCOUNTING);

    public static final Set<EMeasurementState> AVAILABLE_FOR_INVOICE_B2B = ImmutableSet.of(CONFIRMED);

    // Exactly the states with sort 1 to 7, a superset of the B2B set, which holds only CONFIRMED.
    public static final Set<EMeasurementState> AVAILABLE_FOR_INVOICE_NON_B2B = ImmutableSet.of(
            TEMPORARY,
            IN_REVIEW,
            RELEASED,
            SUBMITTED,
            CONFIRMED,
            REJECTED,
            APPROVED);

    public static final Set<EMeasurementState> ACCOUNTING_STATES = ImmutableSet.of(
            ACCOUNTED,
            IN_ACCOUNTING);

    public static final Set<EMeasurementState> ACCOUNTED_STATES = ImmutableSet.of(ACCOUNTED);

    // Within ALL_VALID this is the complement of PSSRO_DISALLOW_NEW_MAIN_MEASUREMENTS.
    public static final Set<EMeasurementState> PSSRO_ALLOW_NEW_MAIN_MEASUREMENT_STATES = ImmutableSet.of(
            DELETED
    );

    public static final Set<EMeasurementState> PSSRO_DISALLOW_NEW_MEASUREMENT_STATES = ImmutableSet.of(
            APPROVED,
            IN_ACCOUNTING,
            ACCOUNTED
    );

    public static final Set<EMeasurementState> PSSRO_DISALLOW_NEW_MAIN_MEASUREMENTS = ImmutableSet.of(
            TEMPORARY,
            IN_REVIEW,
            RELEASED,
            SUBMITTED,
            CONFIRMED,
            REJECTED,
            APPROVED,
            IN_ACCOUNTING,
            ACCOUNTED,
            CLOSED);

    // Shares SUBMITTED and CONFIRMED with B2B_STATES; RELEASED appears only here and REJECTED only
    // there.
    public static final Set<EMeasurementState> B2B_BLOCKING_STATES = ImmutableSet.of(
            RELEASED,
            SUBMITTED,
            CONFIRMED);

    public static final Set<EMeasurementState> B2B_STATES = ImmutableSet.of(
            SUBMITTED,
            CONFIRMED,
            REJECTED);

    // Every constant has an entry, so get never returns null for a state. The chain runs UNKNOWN,
    // TEMPORARY, IN_REVIEW, APPROVED, RELEASED, SUBMITTED and then branches to CONFIRMED or
    // REJECTED. CLOSED leads back to TEMPORARY, and an empty set means no successor.
    public static final Map<EMeasurementState, Iterable<EMeasurementState>> FOLLOWUP_STATE = ImmutableMap
            .<EMeasurementState, Iterable<EMeasurementState>>builder()
            .put(UNKNOWN, ImmutableSet.of(EMeasurementState.TEMPORARY))
            .put(TEMPORARY, ImmutableSet.of(IN_REVIEW))
            .put(IN_REVIEW, ImmutableSet.of(EMeasurementState.APPROVED))
            .put(EMeasurementState.APPROVED, ImmutableSet.of(RELEASED))
            .put(RELEASED, ImmutableSet.of(EMeasurementState.SUBMITTED))
            .put(EMeasurementState.SUBMITTED, ImmutableSet.of(CONFIRMED, REJECTED))
            .put(CONFIRMED, ImmutableSet.of())
            .put(EMeasurementState.REJECTED, ImmutableSet.of())
            .put(EMeasurementState.IN_ACCOUNTING, ImmutableSet.of())
            .put(EMeasurementState.ACCOUNTED, ImmutableSet.of())
            .put(EMeasurementState.DELETED, ImmutableSet.of())
            .put(EMeasurementState.CLOSED, ImmutableSet.of(EMeasurementState.TEMPORARY))
            .build();

    // inverse() maps a privilege back to its state, and build() rejects a repeated state or a
    // repeated privilege. The eight keys equal EXPLICIT_STATES, so UNKNOWN, IN_ACCOUNTING,
    // ACCOUNTED and DELETED get null.
    @Nonnull
    public static final ImmutableBiMap<EMeasurementState, EPrivilege> MEASUREMENT_STATE__PRIVILEGE
            = ImmutableBiMap.<EMeasurementState, EPrivilege>builder()
            .put(TEMPORARY, EPrivilege.MEASUREMENT_STATE__TEMPORARY)
            .put(IN_REVIEW, EPrivilege.MEASUREMENT_STATE__IN_REVIEW)

            .put(EMeasurementState.APPROVED, EPrivilege.MEASUREMENT_STATE__APPROVED)
            .put(RELEASED, EPrivilege.MEASUREMENT_STATE__RELEASED)
            .put(EMeasurementState.SUBMITTED, EPrivilege.MEASUREMENT_STATE__SUBMITTED)
            .put(CONFIRMED, EPrivilege.MEASUREMENT_STATE__CONFIRMED)

            .put(EMeasurementState.REJECTED, EPrivilege.MEASUREMENT_STATE__REJECTED)
            .put(EMeasurementState.CLOSED, EPrivilege.MEASUREMENT_STATE__CLOSED)
            .build();

    @Nonnull
    public static final Set<EMeasurementState> EXPLICIT_STATES = ImmutableSet.of(
            TEMPORARY,
            IN_REVIEW,
            APPROVED,
            RELEASED,
            SUBMITTED,
            CONFIRMED,
            REJECTED,
            CLOSED);

    // Follows FOLLOWUP_STATE's path with SUBMITTED going to CONFIRMED, and adds REJECTED to
    // RELEASED. From REJECTED the steps are RELEASED, SUBMITTED and CONFIRMED, and then get
    // returns null because CONFIRMED has no entry.
    public static final Map<EMeasurementState, EMeasurementState> POSITIVE_FOLLOW_UP_STATE = ImmutableMap
            .<EMeasurementState, EMeasurementState>builder()
            .put(UNKNOWN, EMeasurementState.TEMPORARY)
            .put(EMeasurementState.TEMPORARY, IN_REVIEW)
            .put(IN_REVIEW, EMeasurementState.APPROVED)
            .put(EMeasurementState.APPROVED, RELEASED)
            .put(RELEASED, EMeasurementState.SUBMITTED)
            .put(EMeasurementState.SUBMITTED, CONFIRMED)
            .put(REJECTED, RELEASED)
            .build();

    // Each entry steps one place back along the forward chain, for example RELEASED to APPROVED.
    // The exceptions are SUBMITTED, which goes to REJECTED, and CLOSED, which goes to TEMPORARY.
    // TEMPORARY has no entry, so repeated backward steps end there with null.
    public static final Map<EMeasurementState, EMeasurementState> NEGATIVE_FOLLOW_UP_STATE = ImmutableMap
            .<EMeasurementState, EMeasurementState>builder()
            .put(IN_REVIEW, EMeasurementState.TEMPORARY)
            .put(EMeasurementState.APPROVED, EMeasurementState.IN_REVIEW)
            .put(RELEASED, EMeasurementState.APPROVED)
            .put(EMeasurementState.SUBMITTED, EMeasurementState.REJECTED)
            .put(EMeasurementState.CLOSED, EMeasurementState.TEMPORARY)
            .build();

    // Same members as PSSRO_DISALLOW_NEW_MEASUREMENT_STATES. UNKNOWN, RELEASED, SUBMITTED,
    // CONFIRMED and REJECTED belong neither to this set nor to
    // ALLOW_FURTHER_PSS_MEASUREMENT_STATE.
    public static final Set<EMeasurementState> PREVENT_FURTHER_PSS_MEASUREMENT_STATE = ImmutableSet.of(
            APPROVED,
            ACCOUNTED,
            IN_ACCOUNTING
    );

    public static final Set<EMeasurementState> ALLOW_FURTHER_PSS_MEASUREMENT_STATE = ImmutableSet.of(
            TEMPORARY,
            IN_REVIEW,
            DELETED,
            CLOSED
    );
}
