package de.minerel.erp.common.request.dashboard;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.LocalDate;

import javax.annotation.Nullable;

import lombok.Data;

/**
 * Date range of a dashboard filter; either end may be open (null).
 */
@Schema(description = "Date Range Filter")
@Data
public class DashboardFilterDateRange {

    /**
     * Both ends are inclusive: from 2024-01-01 to 2024-01-31 spans all 31 days of January.
     */
    @Schema(accessMode = Schema.AccessMode.READ_WRITE, description = "From (inclusive)")
    @Nullable
    private LocalDate from;

    @Schema(accessMode = Schema.AccessMode.READ_WRITE, description = "To (inclusive)")
    @Nullable
    private LocalDate to;
}
