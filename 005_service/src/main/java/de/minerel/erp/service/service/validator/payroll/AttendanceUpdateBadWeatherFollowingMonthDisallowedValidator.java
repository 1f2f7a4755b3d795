/*
 * Applies the bad-weather month cutoff to a batch of attendance updates. The Iterable overload
 * hands each bucket in turn to the single-bucket overload. That overload rejects a BAD_WEATHER
 * origin when the attendance's date falls in a month before the current one. The first failing
 * bucket throws UpdateRejectException and ends the loop, so later buckets are never checked. An
 * empty batch returns true. @Order(2) ranks it after the @Order(0) update validators.
 */
package de.minerel.erp.service.service.validator.payroll;

import com.google.common.collect.ImmutableList;

import de.lanneria.common.helper.DateTimeHelper;
import de.minerel.erp.service.model.exception.request.UpdateRejectException;
import de.minerel.erp.service.model.internal.employee.payroll.AttendanceUpdateBucket;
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
public class AttendanceUpdateBadWeatherFollowingMonthDisallowedValidator extends AttendanceBeforeMergeValidator {

    @Override
    public boolean validate(@NonNull final Iterable<AttendanceUpdateBucket> updateBuckets) {
        for (final AttendanceUpdateBucket updateBucket : updateBuckets) {
            // The return value is ignored because a failing bucket signals only by throwing; a
            // bucket that returns normally has passed.
            validate(updateBucket);
        }
        return true;
    }

    public boolean validate(@NonNull final AttendanceUpdateBucket updateBucket) {

        final EAttendanceOrigin    origin          = updateBucket.getOrigin();
        final Attendance           attendance      = updateBucket.getAttendance();
        final YearMonth            attendanceMonth = YearMonth.from(attendance.getDate());
        // The clock is read again for each bucket, so a batch that is processed across a month
        // boundary can compare its buckets against different current months.
        final YearMonth            currentMonth    = YearMonth.now();
        final boolean              originIsBadWeather = EAttendanceOrigin.BAD_WEATHER == origin;
        final boolean              attendanceMonthIsBeforeCurrentMonth = attendanceMonth.isBefore(currentMonth);
        // This is the same rule as the reset check: a date in an earlier month fails, while the
        // current or a later month passes. Only the update-specific TOO_LATE message key below
        // differs.
        if (originIsBadWeather && attendanceMonthIsBeforeCurrentMonth) {
            final String dateAsString = DateTimeHelper.toIsoDate(attendance.getDate());
            throw new UpdateRejectException(simpleFieldName(EField.PAYROLL_MONTH__ATTENDANCE__DATE), dateAsString, "Attendance cannot be updated, you try to assign/change an Bad Weather Attendance, where the Date is not in the current month", Message.of(EMessageKey.RULE_ATTENDANCE_UPDATE_BAD_WEATHER_TOO_LATE, ImmutableList.of(dateAsString)));
        }
        return true;
    }
}
