/*
 * Runs the standard attendance calculation chain, made of a work-duration calculator and a
 * bad-weather calculator, over two attendances in a single call. The calculators write their
 * results back onto each Attendance, so the test reads them from the same objects it passed in.
 */
package de.minerel.erp.service.service.calculator.attendance;

import com.google.common.collect.ImmutableList;

import de.minerel.erp.service.model.jpa.employee.attendance.Attendance;
import de.minerel.erp.service.model.jpa.employee.attendance.EAttendanceDayType;

import java.time.Duration;
import java.time.LocalTime;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class AttendanceCalculatorsTest {

    /**
     * Every attendance gets an 8-hour contractual time, which is the figure the bad-weather time
     * is measured against.
     */
    private static Attendance attendance(final EAttendanceDayType dayType, final String start, final String end, final long breakMinutes) {
        final Attendance attendance = new Attendance();
        attendance.setEmployeeDayType(dayType);
        attendance.setWorkStart(LocalTime.parse(start));
        attendance.setWorkEnd(LocalTime.parse(end));
        attendance.setBreakDuration(Duration.ofMinutes(breakMinutes));
        attendance.setContractualWorkTimeDuration(Duration.ofHours(8));
        return attendance;
    }

    @Test
    void standardCalculationAppliesMandatoryBreakAndBadWeatherTime() {
        final Attendance workingDay = attendance(EAttendanceDayType.STANDARD, "07:00", "16:00", 30);
        // This day ends at noon and has the BAD_WEATHER type, so its shortfall against the
        // contractual time becomes bad-weather time.
        final Attendance badWeatherDay = attendance(EAttendanceDayType.BAD_WEATHER, "07:00", "12:00", 30);

        new AttendanceCalculators(ImmutableList.of(new AttendanceWorkDurationCalculator(), new AttendanceBadWeatherDurationCalculator()))
                .standard()
                .calculateAndApply(ImmutableList.of(workingDay, badWeatherDay));

        // 9h present: the 30 min break is raised to the mandatory 45 min
        assertEquals(Duration.ofHours(8).plusMinutes(15), workingDay.getWorkDuration());
        // A standard day gets no bad-weather value at all: it stays null, not zero.
        assertNull(workingDay.getBadWeatherDuration());
        // 5h present keep the 30 min break; 8h contractual less 4h30 worked is bad weather time
        assertEquals(Duration.ofHours(4).plusMinutes(30), badWeatherDay.getWorkDuration());
        assertEquals(Duration.ofHours(3).plusMinutes(30), badWeatherDay.getBadWeatherDuration());
    }
}
