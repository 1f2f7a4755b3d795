/*
 * Reports a day's bad weather hours under AGG_BAD_WEATHER for the employee day types STANDARD,
 * SICK, CHILD_SICK_LEAVE and BAD_WEATHER, reading missing durations as zero. The day's own type is
 * not consulted.
 */
package de.minerel.erp.service.service.calculator.wagetype.aggregator;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableMap;

import de.minerel.erp.service.model.jpa.employee.attendance.Attendance;
import de.minerel.erp.service.model.jpa.employee.attendance.EAggregatedAttendanceDayType;
import de.minerel.erp.service.model.jpa.employee.attendance.EAttendanceDayType;

import java.time.Duration;
import java.util.Map;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.springframework.stereotype.Service;

/** Provides information about bad weather hours */
@Service
public class BadWeatherAttendanceDurationAggregator extends AttendanceDurationAggregator {

		public BadWeatherAttendanceDurationAggregator() {
				super(EAggregatedAttendanceDayType.AGG_BAD_WEATHER);
		}

		/**
		 * @param attendance {@link Attendance}
		 */
		@Nonnull
		@Override
		public Map<EAggregatedAttendanceDayType, Duration> duration(@NonNull final Attendance attendance) {
				// Compared with ==, so a null employee day type matches no branch and yields the
				// empty map.
				final EAttendanceDayType employeeDayType         = attendance.getEmployeeDayType();
				final Duration           workDuration            = MoreObjects.firstNonNull(attendance.getWorkDuration(), Duration.ZERO);
				final Duration           badWeatherDuration      = MoreObjects.firstNonNull(attendance.getBadWeatherDuration(), Duration.ZERO);

				// Stays empty for every employee day type not named in the branches below.
				Map<EAggregatedAttendanceDayType, Duration> daily = ImmutableMap.of();

				// The first three branches differ only in the day type, and each needs non-zero
				// bad weather. SICK and CHILD_SICK_LEAVE days therefore report bad weather here
				// while their own aggregators report contractual time.
				if (EAttendanceDayType.STANDARD == employeeDayType && !badWeatherDuration.isZero()) {
						daily = ImmutableMap.of(EAggregatedAttendanceDayType.AGG_BAD_WEATHER, badWeatherDuration);
				} else if (EAttendanceDayType.SICK == employeeDayType && !badWeatherDuration.isZero()) {
						daily = ImmutableMap.of(EAggregatedAttendanceDayType.AGG_BAD_WEATHER, badWeatherDuration);
				} else if (EAttendanceDayType.CHILD_SICK_LEAVE == employeeDayType && !badWeatherDuration.isZero()) {
						daily = ImmutableMap.of(EAggregatedAttendanceDayType.AGG_BAD_WEATHER, badWeatherDuration);
				} else if (EAttendanceDayType.BAD_WEATHER == employeeDayType && (!workDuration.isZero() || !badWeatherDuration.isZero())) {
						// For BAD_WEATHER the entry is also written when only work time is
						// non-zero. Example: 8h work and no bad weather give AGG_BAD_WEATHER of
						// 0h, which count turns into 0.
						daily = ImmutableMap.of(EAggregatedAttendanceDayType.AGG_BAD_WEATHER, badWeatherDuration);
				}
				return daily;
		}

}
