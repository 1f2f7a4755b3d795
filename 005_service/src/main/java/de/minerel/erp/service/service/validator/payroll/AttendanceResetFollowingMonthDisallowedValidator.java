/*
 * Rejects resetting an attendance when the request's origin is BAD_WEATHER and the attendance's
 * date lies in a calendar month before the current one. validate reduces both the attendance date
 * and the present moment to a YearMonth, so only year and month count, never the day. A failed
 * check throws UpdateRejectException rather than returning false, so a returned true means the
 * reset may proceed. @Order(2) places it after the @Order(1) reset validators whenever Spring
 * sorts these beans.
 */
package de.minerel.erp.service.service.validator.payroll;

import com.google.common.collect.ImmutableList;

import de.lanneria.common.helper.DateTimeHelper;
import de.minerel.erp.service.model.exception.request.UpdateRejectException;
import de.minerel.erp.service.model.internal.employee.payroll.AttendanceResetBucket;
import de.minerel.erp.service.model.internal.fieldname.EField;
import de.minerel.erp.service.model.internal.message.EMessageKey;
import de.minerel.erp.service.model.internal.message.Message;
import de.minerel.erp.service.model.jpa.employee.attendance.Attendance;
import de.minerel.erp.service.model.jpa.employee.attendance.EAttendanceOrigin;

import java.time.YearMonth;

import lombok.NonNull;

import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

import static de.minerel.erp.service.model.internal.fieldname.FieldNamesFactory.simpleFieldName;

@Service
@Order(2)
public class AttendanceResetFollowingMonthDisallowedValidator extends AttendanceBeforeResetValidator {

    @Override
    public boolean validate(@NonNull final AttendanceResetBucket resetBucket) {

        final EAttendanceOrigin    origin          = resetBucket.getOrigin();
        final Attendance           attendance      = resetBucket.getAttendance();
        final YearMonth            attendanceMonth = YearMonth.from(attendance.getDate());
        // YearMonth.now() reads the system clock in the default time zone, so the cutoff moves at
        // local midnight on the first day of a month and depends on the server's zone.
        final YearMonth            currentMonth    = YearMonth.now();
        final boolean              originIsBadWeather = EAttendanceOrigin.BAD_WEATHER == origin;
        final boolean              attendanceMonthIsBeforeCurrentMonth = attendanceMonth.isBefore(currentMonth);
        // Both conditions must hold: any other origin passes whatever the date, and a date in the
        // current or a later month passes. For example, an attendance on the last day of one
        // month, reset on the first day of the next month, is rejected; the same reset made a day
        // earlier passes.
        if (originIsBadWeather && attendanceMonthIsBeforeCurrentMonth) {
            final String dateAsString = DateTimeHelper.toIsoDate(attendance.getDate());
            // The rejected value is the ISO date string, reported against the attendance date
            // field, and the same string is the only argument of the localized message.
            throw new UpdateRejectException(simpleFieldName(EField.PAYROLL_MONTH__ATTENDANCE__DATE), dateAsString, "Attendance cannot be updated, you try to reset/delete an Bad Weather Attendance, where the Date is not in the current month", Message.of(EMessageKey.RULE_ATTENDANCE_RESET_BAD_WEATHER_TOO_LATE, ImmutableList.of(dateAsString)));
        }
        return true;
    }
}
