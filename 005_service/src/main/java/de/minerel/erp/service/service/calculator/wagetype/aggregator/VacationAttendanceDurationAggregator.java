/*
 * Books the full contractual time under AGG_VACATION when the employee day type is VACATION and
 * the contract, with null read as zero, is non-zero. Otherwise the map is empty.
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

/** Provides information about vacation hours */
@Service
public class VacationAttendanceDurationAggregator extends AttendanceDurationAggregator {

		public VacationAttendanceDurationAggregator() {
				super(EAggregatedAttendanceDayType.AGG_VACATION);
		}

		@Nonnull
		@Override
		public Map<EAggregatedAttendanceDayType, Duration> duration(@NonNull final Attendance attendance) {
				final EAttendanceDayType employeeDayType               = attendance.getEmployeeDayType();
				final Duration           contractualWorkTimeDuration   = MoreObjects.firstNonNull(attendance.getContractualWorkTimeDuration(), Duration.ZERO);

				Map<EAggregatedAttendanceDayType, Duration> daily = ImmutableMap.of();

				// Example: a VACATION day with a 6h contract gives 6h even if work was recorded. A
				// 0h contract yields no entry, so count omits the key.
				if (!contractualWorkTimeDuration.isZero() && EAttendanceDayType.VACATION == employeeDayType) {
						daily = ImmutableMap.of(EAggregatedAttendanceDayType.AGG_VACATION, contractualWorkTimeDuration);
				}
				return daily;
		}

}
