/*
 * Books the full contractual time under AGG_CHILD_SICK_LEAVE when the employee day type is
 * CHILD_SICK_LEAVE and the contract, with null read as zero, is non-zero. Work and bad weather
 * durations are not read here.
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

/** Provides information about child sick leave hours */
@Service
public class ChildSickLeaveAttendanceDurationAggregator extends AttendanceDurationAggregator {

		public ChildSickLeaveAttendanceDurationAggregator() {
				super(EAggregatedAttendanceDayType.AGG_CHILD_SICK_LEAVE);
		}

		@Nonnull
		@Override
		public Map<EAggregatedAttendanceDayType, Duration> duration(@NonNull final Attendance attendance) {
				final EAttendanceDayType              employeeDayType               = attendance.getEmployeeDayType();
				final Duration contractualWorkTimeDuration  = MoreObjects.firstNonNull(attendance.getContractualWorkTimeDuration(), Duration.ZERO);

				Map<EAggregatedAttendanceDayType, Duration> daily = ImmutableMap.of();

				// Example: a 7.5h contract on a CHILD_SICK_LEAVE day gives 7.5h. A 0h contract
				// gives an empty map, so count returns no entry rather than 0.
				if (!contractualWorkTimeDuration.isZero() && EAttendanceDayType.CHILD_SICK_LEAVE == employeeDayType) {
						daily = ImmutableMap.of(EAggregatedAttendanceDayType.AGG_CHILD_SICK_LEAVE, contractualWorkTimeDuration);
				}
				return daily;
		}

}
