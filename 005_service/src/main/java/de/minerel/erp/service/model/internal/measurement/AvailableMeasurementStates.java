/*
 * Immutable result pairing an optional previous and next measurement state with every state
 * currently available. Instances come only from the static factory, because the constructor is
 * private.
 */
package de.minerel.erp.service.model.internal.measurement;

import de.minerel.erp.service.model.jpa.measurement.type.EMeasurementState;

import java.util.Optional;

import lombok.NonNull;

public class AvailableMeasurementStates {

    @NonNull
    private final Optional<EMeasurementState> previousState;

    @NonNull
    private final Optional<EMeasurementState> nextState;

    @NonNull
    private final Iterable<EMeasurementState> allAvailableStates;

    /**
     * Lombok adds null checks to these parameters, so an absent neighbour must be passed as
     * Optional.empty(), never null.
     */
    private AvailableMeasurementStates(@NonNull final Optional<EMeasurementState> previousState, @NonNull final Optional<EMeasurementState> nextState, @NonNull final Iterable<EMeasurementState> allAvailableStates) {
        this.previousState = previousState;
        this.nextState = nextState;
        this.allAvailableStates = allAvailableStates;
    }

    /**
     * The iterable is passed through as given with no copy, so the caller must not modify it
     * afterwards.
     */
    public static AvailableMeasurementStates of(@NonNull final Optional<EMeasurementState> previousState, @NonNull final Optional<EMeasurementState> nextState, @NonNull final Iterable<EMeasurementState> allAvailableStates) {
        return new AvailableMeasurementStates(previousState, nextState, allAvailableStates);
    }

    @NonNull
    public Optional<EMeasurementState> getPreviousState() {
        return this.previousState;
    }

    @NonNull
    public Optional<EMeasurementState> getNextState() {
        return this.nextState;
    }

    /**
     * Returns the same iterable reference handed to of.
     */
    @NonNull
    public Iterable<EMeasurementState> getAllAvailableStates() {
        return this.allAvailableStates;
    }
}
