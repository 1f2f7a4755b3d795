/*
 * A read-only response reporting that a measurement number exists, with the matching measurement's
 * id and current state. The constraints apply only when a validator runs; the constructors and
 * setters accept any value.
 */
package de.minerel.erp.common.response.measurement;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

@Schema(description = "Measurement Exists Details Common")
public class MeasurementNumberExistsCommon implements IMeasurementAPIDocumentation {

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, required = true, description = MEASUREMENT_ID__DESCRIPTION)
    @NotNull
    private Long id;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, required = true, description = MEASUREMENT_NUMBER__DESCRIPTION)
    @Size(max = 50)
    @NotBlank
    private String measurementNumber;

    /**
     * The allowed state values document the API only; setMeasurementState accepts any string. When
     * validated, the value must be non-blank and at most 50 characters.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, allowableValues = MEASUREMENT_STATE__ALLOWABLE_VALUES, description = MEASUREMENT_STATE__DESCRIPTION)
    @Size(max = 50)
    @NotBlank
    private String measurementState;

    /**
     * Leaves all three fields null.
     */
    public MeasurementNumberExistsCommon() {
    }

    public MeasurementNumberExistsCommon(final Long id, final String measurementNumber, final String measurementState) {
        this.id = id;
        this.measurementNumber = measurementNumber;
        this.measurementState = measurementState;
    }

    public Long getId() {return id;}

    public String getMeasurementNumber() {return measurementNumber;}

    public String getMeasurementState() {return measurementState;}

    public void setId(final Long id) {this.id = id;}

    public void setMeasurementNumber(final String measurementNumber) {this.measurementNumber = measurementNumber;}

    public void setMeasurementState(final String measurementState) {this.measurementState = measurementState;}
}
