/*
 * Carries the set of measurement ids for a preliminary print. As a Set it holds each id only once,
 * and @NotNull rejects a missing set but accepts an empty one.
 */
package de.minerel.erp.common.request.measurement;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import java.util.Set;

public class MeasurementPreliminaryPrintRequest
{

    /**
     * IDs of the measurements for the preliminary print
     */
    @Schema(
      description = "Measurement Ids"
    )
    @NotNull
    private Set<Long> measurementIds;

    public Set<Long> getMeasurementIds()
    {
        return measurementIds;
    }

    public void setMeasurementIds(
        final Set<Long> measurementIds
    )
    {
        this.measurementIds = measurementIds;
    }

}
