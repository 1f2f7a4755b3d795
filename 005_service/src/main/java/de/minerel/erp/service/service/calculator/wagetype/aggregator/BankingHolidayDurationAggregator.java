/*
 * Books a day's full contractual time under AGG_BANKING_HOLIDAYS. Three conditions must all hold:
 * the day's own type is BANKING_HOLIDAY, the employee day type is one of six listed types, and the
 * contract is non-zero. The base constructor receives AGG_WORK, not the key this method writes.
 */
package de.minerel.erp.service.service.calculator.wagetype.aggregator;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import de.minerel.erp.service.model.jpa.employee.attendance.Attendance;
import de.minerel.erp.service.model.jpa.employee.attendance.EAggregatedAttendanceDayType;
import de.minerel.erp.service.model.jpa.employee.attendance.EAttendanceDayType;
import de.minerel.erp.service.model.jpa.generic.EDayType;

import java.time.Duration;
import java.util.Map;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.springframework.stereotype.Service;

/** Provides information about banking holiday hours */
@Service
public class BankingHolidayDurationAggregator extends AttendanceDurationAggregator {

		/**
		 * A one-element set held as an Iterable, so membership is tested with Iterables.contains.
		 */
		private static final Iterable<EDayType> DAY_TYPES                              = ImmutableSet.of(EDayType.BANKING_HOLIDAY);
		/**
		 * Employee day types that still earn holiday hours. SICK, CHILD_SICK_LEAVE,
		 * BAD_WEATHER_SICK and ON_DUTY are not listed, so a holiday on such a day produces no
		 * entry here.
		 */
		private static final Iterable<EAttendanceDayType> ATTENDANCE_DAY_TYPE__BANKING_HOLIDAYS = ImmutableSet.of(EAttendanceDayType.NONE,
		                                                                                                                  EAttendanceDayType.STANDARD,
		                                                                                                                  EAttendanceDayType.VACATION,
		                                                                                                                  EAttendanceDayType.ABSENT,
		                                                                                                                  EAttendanceDayType.PARENTAL_LEAVE,
		                                                                                                                  EAttendanceDayType.BAD_WEATHER);

		public BankingHolidayDurationAggregator() {
				super(EAggregatedAttendanceDayType.AGG_WORK);
		}

		@Nonnull
		@Override
		public Map<EAggregatedAttendanceDayType, Duration> duration(@NonNull final Attendance attendance) {
				final EDayType                           dayType                       = attendance.getDayType();
				// A null contract reads as zero, and zero fails the check below, so no entry is
				// written.
				final Duration                           contractualWorkTime           = MoreObjects.firstNonNull(attendance.getContractualWorkTimeDuration(), Duration.ZERO);
				// A missing employee day type defaults to NONE, which is in the list, so a holiday
				// with no day type recorded still counts.
				final EAttendanceDayType                 employeeDayType               = MoreObjects.firstNonNull(attendance.getEmployeeDayType(), EAttendanceDayType.NONE);

				Map<EAggregatedAttendanceDayType, Duration> daily = ImmutableMap.of();

				boolean isConsideredBankingHoliday = Iterables.contains(ATTENDANCE_DAY_TYPE__BANKING_HOLIDAYS, employeeDayType);

				// Example: a BANKING_HOLIDAY day, employee type VACATION, 8h contract gives
				// AGG_BANKING_HOLIDAYS of 8h. The same day with type SICK gives an empty map.
				if (isConsideredBankingHoliday && (!contractualWorkTime.isZero()) && Iterables.contains(DAY_TYPES, dayType)) {
						daily = ImmutableMap.of(EAggregatedAttendanceDayType.AGG_BANKING_HOLIDAYS, contractualWorkTime);
				}
				// Empty whenever any of the three conditions fails.
				return daily;
		}

}
