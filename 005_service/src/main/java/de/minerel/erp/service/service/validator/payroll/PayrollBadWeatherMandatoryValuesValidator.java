/*
 * Checks the mandatory values of every bad-weather attendance in a payroll month update;
 * @Order(-1) ranks it ahead of the other payroll checks when Spring sorts them. It walks the
 * bucket's attendance update buckets and skips any whose day type is neither BAD_WEATHER nor
 * BAD_WEATHER_SICK. The remaining ones need a non-blank construction site from the request item
 * and a computed bad-weather duration of at least one hour. The duration comes from
 * AttendanceBadWeatherDurationCalculator, fed the attendance's contractual work time and the
 * item's start, end and break. The first violation throws UpdateRejectException and ends the scan.
 */
package de.minerel.erp.service.service.validator.payroll;

import com.google.common.collect.ImmutableList;

import de.minerel.erp.common.request.employee.attendance.AttendanceUpdateItem;
import de.minerel.erp.service.model.exception.request.UpdateRejectException;
import de.minerel.erp.service.model.internal.employee.payroll.AttendanceUpdateBucket;
import de.minerel.erp.service.model.internal.employee.payroll.PayrollMonthUpdateBucket;
import de.minerel.erp.service.model.internal.fieldname.EField;
import de.minerel.erp.service.model.internal.message.EMessageKey;
import de.minerel.erp.service.model.internal.message.Message;
import de.minerel.erp.service.model.jpa.employee.attendance.Attendance;
import de.minerel.erp.service.model.jpa.employee.attendance.EAttendanceDayType;
import de.minerel.erp.service.service.calculator.attendance.AttendanceBadWeatherDurationCalculator;

import java.time.Duration;
import java.time.LocalTime;
import java.util.Optional;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

import static de.minerel.erp.service.model.internal.fieldname.FieldNamesFactory.simpleFieldName;

@Service
@RequiredArgsConstructor
@Order(-1) // perform that before all other checks
public class PayrollBadWeatherMandatoryValuesValidator extends PayrollBeforeMergeValidator {

    /**
     * The lower bound is one hour. The comparison below is strict, so exactly sixty minutes passes
     * while fifty-nine minutes fails.
     */
    public static final Duration      MINIMUM_BAD_WEATHER_DURATION                = Duration.ofHours(1L);
    /**
     * Supplied through the constructor that Lombok's RequiredArgsConstructor generates for final
     * fields.
     */
    private final       AttendanceBadWeatherDurationCalculator attendanceBadWeatherDurationCalculator;

    @Override
    public boolean validate(@NonNull final PayrollMonthUpdateBucket updateBucket) {
        final Iterable<AttendanceUpdateBucket> attendanceUpdateBuckets = updateBucket.getAttendanceUpdateBuckets();
        for (final AttendanceUpdateBucket attendanceUpdateBucket : attendanceUpdateBuckets) {
            final AttendanceUpdateItem attendanceUpdateItem = attendanceUpdateBucket.getAttendanceUpdateItem();
            final Attendance           attendance           = attendanceUpdateBucket.getAttendance();
            // The day type is taken from the bucket, not from the stored attendance, so it
            // reflects the type that the update carries.
            final EAttendanceDayType   attendanceDayType    = attendanceUpdateBucket.getAttendanceDayType();
            if (EAttendanceDayType.BAD_WEATHER != attendanceDayType && EAttendanceDayType.BAD_WEATHER_SICK != attendanceDayType) {
                continue;
            }

            // lets check each bad weather attendance...
            final int     dayOfMonth                = attendance.getDayOfMonth();
            // isBlank treats a null, empty or whitespace-only site as missing; a site of only
            // spaces is rejected.
            final boolean constructionSiteInvalid = StringUtils.isBlank(attendanceUpdateItem.getConstructionSite());
            if (constructionSiteInvalid) {
                // The rejected value is reported as an empty string; the day of the month
                // identifies the attendance in both the text and the message arguments.
                throw new UpdateRejectException(simpleFieldName(EField.PAYROLL_MONTH__ATTENDANCE__CONSTRUCTION_SITE), "", String.format("Rule Validation Error: Payroll Month cannot be updated, the Bad Weather Attendance on day: %s need to have a construction site set", dayOfMonth), Message.of(EMessageKey.RULE_PAYROLL_MONTH__ATTENDANCE__BAD_WEATHER_NO_CONSTRUCTION_SITE, ImmutableList.of(dayOfMonth)));
            }

            // ok, construction site is set, now check for the minimum duration value
            final Duration  contractualWorkTimeDuration = attendance.getContractualWorkTimeDuration();
            final LocalTime workStart                   = attendanceUpdateItem.getWorkStart();
            final LocalTime workEnd                     = attendanceUpdateItem.getWorkEnd();
            final Duration  breakDuration               = attendanceUpdateItem.getBreakDuration();

            final Optional<Duration> calculate = this.attendanceBadWeatherDurationCalculator.calculate(attendanceDayType, contractualWorkTimeDuration, workStart, workEnd, breakDuration);

            // An empty Optional passes, so the minimum applies only when the calculator yields a
            // duration. For example, forty-five minutes is rejected, while one hour or ninety
            // minutes passes. Because the site is checked first, a bucket that misses both values
            // reports the site.
            final boolean badWeatherTimeIsInvalid = calculate.isPresent() && calculate.get().compareTo(MINIMUM_BAD_WEATHER_DURATION) < 0;
            if (badWeatherTimeIsInvalid) {
                // The Duration is formatted by its toString, so the one-hour minimum appears in
                // the text as PT1H.
                throw new UpdateRejectException(simpleFieldName(EField.PAYROLL_MONTH__ATTENDANCE__BAD_WEATHER_DURATION), "", String.format("Rule Validation Error: Rule: Payroll Month cannot be updated, the Bad Weather Attendance on day: %s need to have Bad Weather Hours >= %s", dayOfMonth, MINIMUM_BAD_WEATHER_DURATION), Message.of(EMessageKey.RULE_PAYROLL_MONTH__ATTENDANCE__BAD_WEATHER_NO_BAD_WEATHER_DURATION, ImmutableList.of(dayOfMonth, MINIMUM_BAD_WEATHER_DURATION)));
            }
        }

        // Reached only after every bad-weather bucket passes; an empty list, or one with no
        // bad-weather days, returns true.
        return true;
    }
}
