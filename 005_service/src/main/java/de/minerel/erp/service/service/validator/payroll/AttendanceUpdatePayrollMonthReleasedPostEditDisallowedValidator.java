/*
 * Rejects every update in a batch whose attendance belongs to a RELEASED payroll month, whatever
 * the origin of the update. The Iterable overload passes each bucket to the single-bucket check.
 * That check reaches the payroll month through the attendance and reads its state with no null
 * check, so each attendance must be linked to a payroll month. The first rejection throws
 * UpdateRejectException and stops the loop; an empty batch returns true.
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
import de.minerel.erp.service.model.jpa.employee.payroll.EPayrollMonthState;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollMonth;

import lombok.NonNull;

import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

import static de.minerel.erp.service.model.internal.fieldname.FieldNamesFactory.simpleFieldName;

@Service
@Order(0)
public class AttendanceUpdatePayrollMonthReleasedPostEditDisallowedValidator extends AttendanceBeforeMergeValidator {
    @Override
    public boolean validate(@NonNull final Iterable<AttendanceUpdateBucket> updateBuckets) {
        for (final AttendanceUpdateBucket updateBucket : updateBuckets) {
            // Only a thrown exception signals failure, so the boolean returned by each bucket is
            // discarded.
            validate(updateBucket);
        }
        return true;
    }

    public boolean validate(@NonNull final AttendanceUpdateBucket updateBucket) {
        final Attendance attendance = updateBucket.getAttendance();
        final PayrollMonth payrollMonth = attendance.getPayrollMonth();

        final EAttendanceOrigin lastOrigin = attendance.getLastOrigin();
        final EPayrollMonthState payrollMonthState = payrollMonth.getPayrollMonthState();
        // Only RELEASED rejects; any other state, or a null state, lets the update through.
        final boolean payrollMonthIsReleased = EPayrollMonthState.RELEASED == payrollMonthState;
        if (payrollMonthIsReleased) {
            final String          dateAsString     = DateTimeHelper.toIsoDate(attendance.getDate());
            // The last origin is read only when rejecting; a null one (never edited) is reported
            // by its string form.
            final String          lastOriginName = String.valueOf(lastOrigin);
            // The error is filed under the payroll month state field and carries the last origin
            // as its value. It uses the same message key as the released-month reset rule, so
            // clients see both rejections under one key.
            throw new UpdateRejectException(simpleFieldName(EField.PAYROLL_MONTH__STATE), lastOriginName, "Attendance cannot be Updated, you try to reset / delete an Attendance from a RELEASED Payroll Month", Message.of(EMessageKey.RULE_ATTENDANCE_RESET_PAYROLL_MONTH_RELEASED, ImmutableList.of(dateAsString)));
        }
        return true;
    }
}
