/*
 * Outcome of a measurement patch: a success flag and the ids of patched measurements. Lombok
 * generates accessors, a static of(success, measurementIds) factory in field order, and a
 * no-argument constructor that leaves success false and the list null.
 */
package de.minerel.erp.common.response.measurement;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data()
@AllArgsConstructor(staticName = "of")
@NoArgsConstructor(force = true)
public class MeasurementPatchResponse {

    private boolean success;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, required = true, description = "Measurement Ids for Patched Measurements")
    @NotNull
    private List<Long> measurementIds;

}
