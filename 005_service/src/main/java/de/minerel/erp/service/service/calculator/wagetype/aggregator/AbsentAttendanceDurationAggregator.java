/*
 * Works out a day's absent hours under AGG_ABSENT, but only when the day's own type is STANDARD;
 * on any other day the map is empty. Null durations on the attendance count as zero. The employee
 * day type then picks one branch, and the branches are checked in order. On a STANDARD day the map
 * always holds AGG_ABSENT, sometimes with zero, so count reports 0 for that key instead of leaving
 * it out.
 */
package de.minerel.erp.service.service.calculator.wagetype.aggregator;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import de.minerel.erp.service.model.jpa.employee.attendance.Attendance;
import de.minerel.erp.service.model.jpa.employee.attendance.EAggregatedAttendanceDayType;
import de.minerel.erp.service.model.jpa.employee.attendance.EAttendanceDayType;
import de.minerel.erp.service.model.jpa.generic.EDayType;

import java.time.Duration;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import lombok.NonNull;
import lombok.extern.log4j.Log4j2;

import org.springframework.stereotype.Service;

/** Provides information about absent days and hours */
@Service
@Log4j2
public class AbsentAttendanceDurationAggregator extends AttendanceDurationAggregator {

		/**
		 * Registers AGG_ABSENT as the category this aggregator stands for.
		 */
		public AbsentAttendanceDurationAggregator() {
				super(EAggregatedAttendanceDayType.AGG_ABSENT);
		}

		private static final Set<EAttendanceDayType> ABSENT_DAY_TYPES       = ImmutableSet.of();
		/**
		 * Employee day types whose uncovered contract time counts as absent. BAD_WEATHER_SICK is
		 * in this set, so for that type the gap branch wins whenever the gap is positive.
		 */
		private static final Set<EAttendanceDayType> STANDARD_DAY_TYPES     = ImmutableSet.of( EAttendanceDayType.STANDARD,
		                                                                                      EAttendanceDayType.BAD_WEATHER,
		                                                                                      EAttendanceDayType.BAD_WEATHER_SICK,
		                                                                                      EAttendanceDayType.ABSENT,
		                                                                                      EAttendanceDayType.PARENTAL_LEAVE,
		                                                                                      EAttendanceDayType.NONE);

		@Nonnull
		@Override
		public Map<EAggregatedAttendanceDayType, Duration> duration(@NonNull final Attendance attendance) {
				// The day's own type, not the employee day type read below, decides whether
				// anything is computed at all.
				final EDayType          dayType                         = attendance.getDayType();

				// Returned unchanged for every day type other than STANDARD, null included.
				Map<EAggregatedAttendanceDayType, Duration> daily     = ImmutableMap.of();

				if (dayType == EDayType.STANDARD) {
								final EAttendanceDayType              employeeDayType               = attendance.getEmployeeDayType();
								// A missing contract reads as zero. The gap is then zero or
								// negative, so the gap branch cannot match.
								final Duration contractualWorkTimeDuration  = MoreObjects.firstNonNull(attendance.getContractualWorkTimeDuration(), Duration.ZERO);
								final Duration workDuration                 = MoreObjects.firstNonNull(attendance.getWorkDuration(), Duration.ZERO);
								final Duration badWeatherDuration           = MoreObjects.firstNonNull(attendance.getBadWeatherDuration(), Duration.ZERO);
								final Duration contractualWorkTime          = MoreObjects.firstNonNull(attendance.getContractualWorkTimeDuration(), Duration.ZERO);
								// Absent time is what the contract leaves uncovered. Example: 8h
								// contract, 5h work, 1h bad weather gives 2h. More work than
								// contract gives a negative value, which is not booked as
								// absent time.
								final Duration gapWorkTimeVsContractSum     = contractualWorkTime.minus(workDuration.plus(badWeatherDuration));
								if (!contractualWorkTimeDuration.isZero() && ABSENT_DAY_TYPES.contains(employeeDayType)) {
										daily = ImmutableMap.of(EAggregatedAttendanceDayType.AGG_ABSENT, contractualWorkTimeDuration);
								} else if (!gapWorkTimeVsContractSum.isZero() && !gapWorkTimeVsContractSum.isNegative() && (STANDARD_DAY_TYPES.contains(employeeDayType))) {
										// Only a strictly positive gap is booked. When work plus
										// bad weather meets or exceeds the contract, control falls
										// through to the later branches.
										daily = ImmutableMap.of(EAggregatedAttendanceDayType.AGG_ABSENT, gapWorkTimeVsContractSum);
								} else if (!badWeatherDuration.isZero() && (EAttendanceDayType.BAD_WEATHER_SICK == employeeDayType)) {
										// Reached for BAD_WEATHER_SICK only when the gap is not
										// positive. Example: 8h contract, 2h work and 6h bad
										// weather give a 0h gap, so the 6h of bad weather is
										// booked as absent.
										daily = ImmutableMap.of(EAggregatedAttendanceDayType.AGG_ABSENT, badWeatherDuration);
								} else {
										// An explicit zero entry rather than an empty map. A null
										// employee day type also ends here, because the immutable
										// sets return false for null and == against a constant is
										// false.
										daily = ImmutableMap.of(EAggregatedAttendanceDayType.AGG_ABSENT, Duration.ZERO);
								}
				}
				return daily;
		}

}
