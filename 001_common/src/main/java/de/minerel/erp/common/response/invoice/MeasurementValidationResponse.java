/*
 * Lombok data holder for a measurement validation result: a success flag, per-position findings,
 * and two lists of position ids grouped by the kind of problem.
 */
package de.minerel.erp.common.response.invoice;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.Data;

import java.util.List;

@SuppressWarnings("unused")
@Data
public class MeasurementValidationResponse {

    /**
     * This is a primitive boolean, so it is false until set and never null, unlike the list
     * fields.
     */
    private boolean success;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            required = true,
            description = "Warning(s) for each Position checked for Accountability")
    @NotNull
    private List<MeasurementValidationItem> validationItems;

    /**
     * Measurement.Position.Ids which are not commissioned
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            required = true,
            description = "Set of Measurement.Position.Ids which are not commissioned")
    @NotNull
    private List<Long> positionIdsNotCommissioned;

    /**
     * Measurement.Position.Ids which are not (anymore) in the Quotation
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            required = true,
            description = "Set of Measurement.Position.Ids which are not (anymore) in the Quotation")
    @NotNull
    private List<Long> positionIdsNotExistingInQuotation;

}
