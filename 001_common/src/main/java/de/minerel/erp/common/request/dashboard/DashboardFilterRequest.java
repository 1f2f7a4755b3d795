/*
 * Wraps the measurement filter and a use-case string into the dashboard filter body, with EMPTY as
 * a preset that reuses the measurement preset.
 */
package de.minerel.erp.common.request.dashboard;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import javax.annotation.Nullable;

import lombok.Data;

@Schema(description = "Filter for Dashboard")
@Data
public class DashboardFilterRequest {

    public static DashboardFilterRequest EMPTY = new DashboardFilterRequest();

    static {
        // Runs after the field initializer above, and reading DashboardFilterMeasurement.EMPTY
        // first initializes that class, so the same shared, non-null instance is stored.
        EMPTY.setMeasurement(DashboardFilterMeasurement.EMPTY);
    }

    @Schema(accessMode = Schema.AccessMode.READ_WRITE,
            requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Measurement Filter")
    @NotNull
    private DashboardFilterMeasurement measurement;

    @Schema(accessMode = Schema.AccessMode.READ_WRITE,
            requiredMode = Schema.RequiredMode.REQUIRED,
            description = "the UseCase (e.g. WIDGET or PAGE)",
            allowableValues = "WIDGET,PAGE")
    @Nullable
    private String useCase;
}
