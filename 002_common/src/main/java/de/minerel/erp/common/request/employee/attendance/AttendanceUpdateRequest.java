package de.minerel.erp.common.request.employee.attendance;

/**
 * Request body for changing one attendance.
 */
public class AttendanceUpdateRequest extends AttendanceUpdateItem {

}
