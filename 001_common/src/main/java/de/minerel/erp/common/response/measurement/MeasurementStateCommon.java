/*
 * Carries the current state of one measurement to API clients as a plain bean. It has four private
 * fields, each read and written through its own getter and setter, on top of the fields inherited
 * from EntityBaseCommon. The Swagger annotations only shape the generated OpenAPI schema. The
 * jakarta.validation constraints take effect only when a Bean Validation validator checks the
 * object, and the setters themselves accept any value, including null.
 */
package de.minerel.erp.common.response.measurement;

import de.minerel.erp.common.response.EntityBaseCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.time.LocalDateTime;

/**
 * <p>
 * "Externally" visible DTO for the Measurement State
 */
@Schema(
        description = "All Measurement State Details"
)
public class MeasurementStateCommon
        extends EntityBaseCommon
        implements IMeasurementAPIDocumentation
{
    /**
     * This field has no constraint, so null passes validation; the schema text ties an empty value
     * to a measurement that is still new.
     */
    @Schema(
            accessMode = Schema.AccessMode.READ_ONLY,
            description = "Measurement Id of Measurement it belongs to, empty if new measurement"
    )
    private Long measurementId;

    @Schema(
            accessMode = Schema.AccessMode.READ_ONLY,
            allowableValues = "UNKNOWN,TEMPORARY,WAITING_FOR_APPROVAL,APPROVED,IN_ACCOUNTING,ACCOUNTED,CLOSED,DELETED",
            description = "The Measurement State (currently not accounted / accounted), this is the external representation, we will need to change this to our internal schema"
    )
    @Size ( max = 50 )
    @NotBlank
    private String measurementState;

    /**
     * The checks match the state field: not blank and at most 50 characters. No shown code
     * enforces the listed reasons.
     */
    @Schema(
            accessMode = Schema.AccessMode.READ_ONLY,
            allowableValues = "UNKNOWN,COPY,ACCOUNTING,PSS,USER,XLS_UPLOAD,SYNC",
            description = "The Measurement State Reason"
    )
    @Size ( max = 50 )
    @NotBlank
    private String measurementStateReason;

    /**
     * Must be non-null when validated; LocalDateTime holds no zone or offset, so writer and reader
     * must agree on which zone the timestamp is in.
     */
    @Schema(
            accessMode = Schema.AccessMode.READ_ONLY,
            description = "The Measurement State last Change Date of the current Measurement State"
    )
    @NotNull
    private LocalDateTime measurementStateSince;

    /**
     * @return the measurementId
     */
    public Long getMeasurementId ()
    {
        return measurementId;
    }

    /**
     * @return Measurement State as STRING
     */
    public String getMeasurementState ()
    {
        return measurementState;
    }

    /**
     * @return Measurement State Reason as STRING
     */
    public String getMeasurementStateReason ()
    {
        return measurementStateReason;
    }

    /**
     * @return Measurement State Change Date
     */
    public LocalDateTime getMeasurementStateSince ()
    {
        return measurementStateSince;
    }

    /**
     * @param par_measurementId the Id of the measurement
     */
    public void setMeasurementId ( final Long par_measurementId )
    {
        this.measurementId = par_measurementId;
    }

    /**
     * @param par_measurementState the Measurement State as STRING
     */
    public void setMeasurementState ( final String par_measurementState )
    {
        this.measurementState = par_measurementState;
    }

    /**
     * @param par_measurementStateReason the Measurement State Reason as STRING
     */
    public void setMeasurementStateReason ( final String par_measurementStateReason )
    {
        this.measurementStateReason = par_measurementStateReason;
    }

    /**
     * @param par_measurementStateSince Measurement State Change Date
     */
    public void setMeasurementStateSince ( final LocalDateTime par_measurementStateSince )
    {
        this.measurementStateSince = par_measurementStateSince;
    }
}
