package de.minerel.erp.common.request.employee.attendance;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Concrete update form of the attendance item, adding no fields.
 */
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
@Schema(description = "Attendance Details")
public class AttendanceUpdateItem extends AttendanceModificationItem {
}
