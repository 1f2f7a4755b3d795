/*
 * Rejects every reset of an attendance whose payroll month is in the RELEASED state, whatever
 * origin the request carries. The payroll month is reached through the attendance and its state is
 * read without a null check, so the caller must supply an attendance that is linked to a payroll
 * month. A failed check throws UpdateRejectException; otherwise validate returns true. It shares
 * @Order(1) with the post-edit reset check, so Spring's ordering does not decide which of the two
 * runs first.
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
import de.minerel.erp.service.model.jpa.employee.payroll.EPayrollMonthState;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollMonth;

import lombok.NonNull;

import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

import static de.minerel.erp.service.model.internal.fieldname.FieldNamesFactory.simpleFieldName;

@Service
@Order(1)
public class AttendanceResetPayrollMonthReleasedDisallowedValidator extends AttendanceBeforeResetValidator {
    @Override
    public boolean validate(@NonNull final AttendanceResetBucket resetBucket) {
        final Attendance attendance = resetBucket.getAttendance();
        final PayrollMonth payrollMonth = attendance.getPayrollMonth();

        final EAttendanceOrigin lastOrigin = attendance.getLastOrigin();
        final EPayrollMonthState payrollMonthState = payrollMonth.getPayrollMonthState();
        // Only RELEASED blocks the reset; every other state passes, and so does a null state,
        // because the identity comparison is simply false for it.
        final boolean payrollMonthIsReleased = EPayrollMonthState.RELEASED == payrollMonthState;
        if (payrollMonthIsReleased) {
            final String dateAsString = DateTimeHelper.toIsoDate(attendance.getDate());
            // The last origin is read only when rejecting and is reported as the rejected value;
            // a null one (never edited) is reported by its string form.
            final String lastOriginName = String.valueOf(lastOrigin);
            // The error is filed under the payroll month state field, but the rejected value
            // carried with it is the last origin name, while the ISO date becomes the message
            // argument.
            throw new UpdateRejectException(simpleFieldName(EField.PAYROLL_MONTH__STATE), lastOriginName, "Attendance cannot be Resetted, you try to reset / delete an Attendance from a RELEASED Payroll Month", Message.of(EMessageKey.RULE_ATTENDANCE_RESET_PAYROLL_MONTH_RELEASED, ImmutableList.of(dateAsString)));
        }
        return true;
    }
}
