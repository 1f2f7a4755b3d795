/*
 * Immutable bundle of everything one attendance update needs: origin, request item, stored
 * attendance, optional squad leader and day type. It is created only through of, and Lombok adds
 * null checks for every argument except squadLeader.
 */
package de.minerel.erp.service.model.internal.employee.payroll;

import de.minerel.erp.common.request.employee.attendance.AttendanceUpdateItem;
import de.minerel.erp.service.model.jpa.employee.attendance.Attendance;
import de.minerel.erp.service.model.jpa.employee.attendance.EAttendanceDayType;
import de.minerel.erp.service.model.jpa.employee.attendance.EAttendanceOrigin;
import de.minerel.erp.service.model.jpa.user.User;

import javax.annotation.Nullable;

import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.ToString;
import lombok.Value;
import lombok.experimental.NonFinal;

@Value
@NonFinal
@EqualsAndHashCode
@ToString
public class AttendanceUpdateBucket {

    @NonNull
    EAttendanceOrigin origin;
    @NonNull
    AttendanceUpdateItem attendanceUpdateItem;
    @NonNull
    Attendance attendance;
    /**
     * This is the only field that may be null. Because equals and hashCode cover all five fields,
     * two buckets with the same data but different squad leaders are not equal.
     */
    @Nullable
    User squadLeader;
    @NonNull
    EAttendanceDayType attendanceDayType;

    private AttendanceUpdateBucket(@NonNull final EAttendanceOrigin origin,
                                   @NonNull final AttendanceUpdateItem attendanceUpdateItem,
                                   @NonNull final Attendance attendance,
                                   @Nullable final User squadLeader,
                                   @NonNull final EAttendanceDayType attendanceDayType) {
        this.origin = origin;
        this.attendanceUpdateItem = attendanceUpdateItem;
        this.attendance = attendance;
        this.squadLeader = squadLeader;
        this.attendanceDayType = attendanceDayType;
    }

    public static AttendanceUpdateBucket of(@NonNull final EAttendanceOrigin origin,
                                            @NonNull final AttendanceUpdateItem attendanceUpdateItem,
                                            @NonNull final Attendance attendance,
                                            @Nullable final User squadLeader,
                                            @NonNull final EAttendanceDayType attendanceDayType) {
        return new AttendanceUpdateBucket(origin, attendanceUpdateItem, attendance, squadLeader, attendanceDayType);
    }

}
