/*
 * Rejects assigning bad weather to attendances that were already edited from another origin,
 * checking each update in a batch. The Iterable overload passes every bucket to the single-bucket
 * check, and the first rejection throws and stops the loop; an empty batch returns true. @Order(0)
 * ranks it ahead of the @Order(2) month-cutoff check whenever Spring sorts these beans.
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

import lombok.NonNull;

import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

import static de.minerel.erp.service.model.internal.fieldname.FieldNamesFactory.simpleFieldName;

@Service
@Order(0)
public class AttendanceUpdateBadWeatherPostEditDisallowedValidator extends AttendanceBeforeMergeValidator {

    @Override
    public boolean validate(@NonNull final Iterable<AttendanceUpdateBucket> updateBuckets) {
        for (final AttendanceUpdateBucket updateBucket : updateBuckets) {
            validate(updateBucket);
        }
        return true;
    }

    public boolean validate(@NonNull final AttendanceUpdateBucket updateBucket) {
        final EAttendanceOrigin origin = updateBucket.getOrigin();
        final Attendance attendance = updateBucket.getAttendance();
        final EAttendanceOrigin lastOrigin = attendance.getLastOrigin();

        final boolean requestOriginIsBadWeather = EAttendanceOrigin.BAD_WEATHER == origin;
        // A null last origin counts as bad weather here, so an attendance that was never edited
        // passes. This is the negation of the reset check's post-edit test and gives the same
        // results.
        final boolean lastOriginIsBadWeather = lastOrigin == null || EAttendanceOrigin.BAD_WEATHER == lastOrigin;
        if (requestOriginIsBadWeather && !lastOriginIsBadWeather) {
            final String dateAsString = DateTimeHelper.toIsoDate(attendance.getDate());
            // lastOrigin is non-null at this point, because a null value makes
            // lastOriginIsBadWeather true and skips this branch, so name() cannot fail.
            final String lastOriginName = lastOrigin.name();
            // Unlike the reset variant, the English text embeds the ISO date through
            // String.format, and the same date string is also the message argument.
            throw new UpdateRejectException(simpleFieldName(EField.PAYROLL_MONTH__ATTENDANCE__LAST_ORIGIN), lastOriginName, String.format("Attendance cannot be updated, you try to assign/change Bad Weather to an Attendance, which was already post-edited: %s", dateAsString), Message.of(EMessageKey.RULE_ATTENDANCE_UPDATE_BAD_WEATHER_POST_EDIT, ImmutableList.of(dateAsString)));
        }
        return true;
    }
}
