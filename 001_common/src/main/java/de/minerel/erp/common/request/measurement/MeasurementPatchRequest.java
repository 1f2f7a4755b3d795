/*
 * Applies one untyped value to every listed measurement; since the value is an Object, its runtime
 * type depends on how the body is deserialized, and null is allowed.
 */
package de.minerel.erp.common.request.measurement;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import java.util.Set;

import lombok.Data;

/**
 * One value written into a single field of several measurements.
 */
@Data
public class MeasurementPatchRequest {

    @Schema(required = true, description = "Ids of the Measurements to patch")
    @NotNull
    private Set<Long> measurementIds;

    @Schema(description = "The new Value of the patched field", example = "2024-01-01")
    private Object value;

}
