/*
 * Books the recorded work duration under AGG_WORK when it is non-zero and the employee day type is
 * one of four listed types. Null work time reads as zero.
 */
package de.minerel.erp.service.service.calculator.wagetype.aggregator;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import de.minerel.erp.service.model.jpa.employee.attendance.Attendance;
import de.minerel.erp.service.model.jpa.employee.attendance.EAggregatedAttendanceDayType;
import de.minerel.erp.service.model.jpa.employee.attendance.EAttendanceDayType;

import java.time.Duration;
import java.util.Map;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.springframework.stereotype.Service;

/** Provides information about work hours */
@Service
public class WorkAttendanceDurationAggregator extends AttendanceDurationAggregator {

		/**
		 * Employee day types whose work time counts as work. BAD_WEATHER and BAD_WEATHER_SICK are
		 * included, so partial work on those days is booked alongside the bad weather and sick
		 * figures other aggregators produce.
		 */
		private static final Iterable<EAttendanceDayType> ATTENDANCE_DAY_TYPES = ImmutableSet.of(EAttendanceDayType.ON_DUTY,
		                                                                                                  EAttendanceDayType.STANDARD,
		                                                                                                  EAttendanceDayType.BAD_WEATHER,
		                                                                                                  EAttendanceDayType.BAD_WEATHER_SICK);

		public WorkAttendanceDurationAggregator() {
				super(EAggregatedAttendanceDayType.AGG_WORK);
		}

		@Nonnull
		@Override
		public Map<EAggregatedAttendanceDayType, Duration> duration(@NonNull final Attendance attendance) {
				final EAttendanceDayType              employeeDayType   = attendance.getEmployeeDayType();
				// Unlike the absent and vacation aggregators, neither the contract nor the day's
				// own type is read here.
				final Duration workDuration     = MoreObjects.firstNonNull(attendance.getWorkDuration(), Duration.ZERO);

				Map<EAggregatedAttendanceDayType, Duration> daily = ImmutableMap.of();

				// Example: a STANDARD day with 6h work gives AGG_WORK of 6h. A VACATION day with
				// 2h work, or a null day type, gives an empty map.
				if ((!workDuration.isZero()) && Iterables.contains(ATTENDANCE_DAY_TYPES, employeeDayType)) {
						daily = ImmutableMap.of(EAggregatedAttendanceDayType.AGG_WORK, workDuration);
				}
				return daily;
		}

}
