/*
 * Immutable pair of an attendance record and its origin for a reset. It is built only through of,
 * whose Lombok-generated null checks reject missing arguments with a NullPointerException.
 */
package de.minerel.erp.service.model.internal.employee.payroll;

import de.minerel.erp.service.model.jpa.employee.attendance.Attendance;
import de.minerel.erp.service.model.jpa.employee.attendance.EAttendanceOrigin;

import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.ToString;
import lombok.Value;
import lombok.experimental.NonFinal;

@Value
@NonFinal
@EqualsAndHashCode
@ToString
public class AttendanceResetBucket {

    @NonNull
    EAttendanceOrigin      origin;
    @NonNull
    Attendance attendance;

    private AttendanceResetBucket(@NonNull final EAttendanceOrigin origin,
                                  @NonNull final Attendance attendance) {
        this.origin = origin;
        this.attendance = attendance;
    }

    public static AttendanceResetBucket of(@NonNull final EAttendanceOrigin origin,
                                           @NonNull final Attendance attendance) {
        return new AttendanceResetBucket(origin, attendance);
    }

}
