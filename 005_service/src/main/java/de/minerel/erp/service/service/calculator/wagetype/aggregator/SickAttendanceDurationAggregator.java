/*
 * Splits sick time across two keys. A SICK day books its contractual time under AGG_SICK, and a
 * BAD_WEATHER_SICK day books its bad weather time under AGG_BAD_WEATHER_SICK. The category given
 * to the base constructor is AGG_SICK in both cases.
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

/** Provides information about sick hours */
@Service
public class SickAttendanceDurationAggregator extends AttendanceDurationAggregator {

		public SickAttendanceDurationAggregator() {
				super(EAggregatedAttendanceDayType.AGG_SICK);
		}

		@Nonnull
		@Override
		public Map<EAggregatedAttendanceDayType, Duration> duration(@NonNull final Attendance attendance) {
				final EAttendanceDayType              employeeDayType               = attendance.getEmployeeDayType();
				final Duration contractualWorkTimeDuration  = MoreObjects.firstNonNull(attendance.getContractualWorkTimeDuration(), Duration.ZERO);
				final Duration badWeatherDuration           = MoreObjects.firstNonNull(attendance.getBadWeatherDuration(), Duration.ZERO);

				Map<EAggregatedAttendanceDayType, Duration> daily = ImmutableMap.of();

				// Example: a SICK day with an 8h contract gives AGG_SICK of 8h, whatever bad
				// weather was recorded.
				if (!contractualWorkTimeDuration.isZero() && EAttendanceDayType.SICK == employeeDayType) {
						daily = ImmutableMap.of(EAggregatedAttendanceDayType.AGG_SICK, contractualWorkTimeDuration);
				} else if (!badWeatherDuration.isZero() && EAttendanceDayType.BAD_WEATHER_SICK == employeeDayType) {
						// BAD_WEATHER_SICK books bad weather time rather than the contract.
						// Example: 6h bad weather gives 6h, and no bad weather gives an empty map.
						daily = ImmutableMap.of(EAggregatedAttendanceDayType.AGG_BAD_WEATHER_SICK, badWeatherDuration);
				}
				// Empty for every other employee day type and for a null one.
				return daily;
		}

}
