/*
 * Request body naming the measurements to check for accountability. Lombok @Data generates the
 * accessors, equals, hashCode and toString, and validation requires a non-null id list.
 */
package de.minerel.erp.common.request.invoice;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import java.util.List;

import lombok.Data;

@Data
public class MeasurementValidationRequest {

    @Schema( description = "Measurement (Ids) to be checked for Accountability",
             accessMode = Schema.AccessMode.READ_WRITE,
             required = true )
    @NotNull
    private List< Long > measurementIds;
}
