/*
 * Wraps a changed Attendance in a Spring application event; the constructor is private, so of is
 * the only way to create one, and a null source or attendance is rejected.
 */
package de.minerel.erp.service.model.internal.eventbus;

import de.minerel.erp.service.model.jpa.employee.attendance.Attendance;

import javax.annotation.Nonnull;

import lombok.NonNull;

public class AttendanceChangeMessage extends ChangeMessage<Attendance> {

    private AttendanceChangeMessage(@NonNull final Object source, @NonNull final Attendance entity) {
        super(source, entity);
    }

    @Nonnull
    public static AttendanceChangeMessage of(@NonNull final Object source, @NonNull final Attendance entity) {

        return new AttendanceChangeMessage(source, entity);
    }

}
