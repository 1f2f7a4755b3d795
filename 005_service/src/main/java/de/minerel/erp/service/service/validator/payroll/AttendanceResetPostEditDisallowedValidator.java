/*
 * Rejects a bad-weather reset of an attendance that has since been edited from some other origin.
 * validate compares the origin requested in the bucket with the last origin stored on the
 * attendance. It throws UpdateRejectException only when the request is BAD_WEATHER and the stored
 * origin is set to a value other than BAD_WEATHER; in every other case it returns true.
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

import lombok.NonNull;

import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

import static de.minerel.erp.service.model.internal.fieldname.FieldNamesFactory.simpleFieldName;

@Service
@Order(1)
public class AttendanceResetPostEditDisallowedValidator extends AttendanceBeforeResetValidator {
    @Override
    public boolean validate(@NonNull final AttendanceResetBucket resetBucket) {
        final EAttendanceOrigin origin = resetBucket.getOrigin();
        final Attendance attendance = resetBucket.getAttendance();
        final EAttendanceOrigin lastOrigin = attendance.getLastOrigin();

        final boolean requestOriginIsBadWeather = EAttendanceOrigin.BAD_WEATHER == origin;
        // Any last origin other than BAD_WEATHER counts as a later edit; null (never edited) does not.
        final boolean lastOriginIsPostEdit = null != lastOrigin && EAttendanceOrigin.BAD_WEATHER != lastOrigin;
        // Cases for a BAD_WEATHER request: a null last origin passes, a BAD_WEATHER last origin
        // passes, and any other last origin is rejected. A request with any other origin passes
        // whatever the last origin is.
        if (requestOriginIsBadWeather && lastOriginIsPostEdit) {
            final String dateAsString = DateTimeHelper.toIsoDate(attendance.getDate());
            // lastOrigin cannot be null here, because lastOriginIsPostEdit already required it to
            // be set, so name() is safe to call.
            final String lastOriginName = lastOrigin.name();
            throw new UpdateRejectException(simpleFieldName(EField.PAYROLL_MONTH__ATTENDANCE__LAST_ORIGIN), lastOriginName, "Attendance cannot be updated, you try to assign/change Bad Weather to an Attendance, where the Payroll Month was already changed", Message.of(EMessageKey.RULE_ATTENDANCE_UPDATE_BAD_WEATHER_POST_EDIT, ImmutableList.of(dateAsString)));
        }
        return true;
    }
}
