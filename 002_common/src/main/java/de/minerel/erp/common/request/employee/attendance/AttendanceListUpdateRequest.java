/*
 * Holds the attendance items of one bulk change for the request body.
 */
package de.minerel.erp.common.request.employee.attendance;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Request body for changing several attendances at once.
 */
@Getter
@Setter
public class AttendanceListUpdateRequest {

    @Schema(description = "Attendances to be updated")
    @NotNull
    @Valid
    private List<AttendanceUpdateItem> items;
}
