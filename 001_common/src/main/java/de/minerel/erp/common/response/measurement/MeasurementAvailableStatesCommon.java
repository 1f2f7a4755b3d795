/*
 * A read-only response describing which states one measurement may take. It carries the queried
 * measurement id, an optional previous state, an optional next state and a list of available
 * states. The state fields take their allowed values and descriptions from the shared
 * documentation constants.
 */
package de.minerel.erp.common.response.measurement;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import javax.annotation.Nullable;

@Schema(description = "Available Measurement State Details")
public class MeasurementAvailableStatesCommon implements IMeasurementAPIDocumentation {

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Measurement Id of the Query")
    private Long      measurementId;

    /**
     * Nullable marks null as an expected value for this field and the next one. The annotation
     * performs no check itself.
     */
    @Nullable
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, allowableValues = MEASUREMENT_STATE__ALLOWABLE_VALUES, description = MEASUREMENT__PREVIOUS_STATE)
    private String previousState;

    @Nullable
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, allowableValues = MEASUREMENT_STATE__ALLOWABLE_VALUES, description = MEASUREMENT__NEXT_STATE)
    private String nextState;

    /**
     * The allowed values describe each element of the list; nothing in this class checks that the
     * strings match them.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, allowableValues = MEASUREMENT_STATE__ALLOWABLE_VALUES, description = MEASUREMENT__AVAILABLE_STATES_DESCRIPTION)
    private List<String> availableMeasurementStates;

    public Long getMeasurementId() {return measurementId;}

    @Nullable
    public String getPreviousState() {return previousState;}

    @Nullable
    public String getNextState() {return nextState;}

    public List<String> getAvailableMeasurementStates() {return availableMeasurementStates;}

    public void setMeasurementId(final Long measurementId) {this.measurementId = measurementId;}

    public void setPreviousState(@Nullable final String previousState) {this.previousState = previousState;}

    public void setNextState(@Nullable final String nextState) {this.nextState = nextState;}

    /**
     * Stores the caller's list reference as given, so later changes to that list show through the
     * getter.
     */
    public void setAvailableMeasurementStates(final List<String> availableMeasurementStates) {this.availableMeasurementStates = availableMeasurementStates;}


}
