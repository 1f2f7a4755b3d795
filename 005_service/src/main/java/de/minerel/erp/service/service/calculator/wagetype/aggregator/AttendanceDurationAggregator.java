/*
 * Base type for the per-category attendance aggregators. Each subclass fixes its category through
 * the protected constructor and implements duration for one attendance day. count is built on
 * duration and turns each duration into a 1 or 0 day count.
 */
package de.minerel.erp.service.service.calculator.wagetype.aggregator;

import com.google.common.collect.Maps;

import de.minerel.erp.service.model.jpa.employee.attendance.Attendance;
import de.minerel.erp.service.model.jpa.employee.attendance.EAggregatedAttendanceDayType;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.Map;

import javax.annotation.Nonnull;

import lombok.AccessLevel;
import lombok.Data;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

@Data
@RequiredArgsConstructor(access = AccessLevel.PROTECTED)
public abstract class AttendanceDurationAggregator {

		private final EAggregatedAttendanceDayType aggregatedAttendanceDayType;

		/**
		 * Returns an empty map when the attendance falls outside the subclass's category. Every
		 * implementation in this package writes at most one entry.
		 */
		@Nonnull
		public abstract Map<EAggregatedAttendanceDayType, Duration> duration(@NonNull final Attendance attendance);

		/** Maps each aggregated duration to 1 if it is non-zero, otherwise to 0 */
		@Nonnull
		public Map<EAggregatedAttendanceDayType, BigDecimal> count(@NonNull final Attendance attendance) {
				// The keys of the result are exactly the keys duration produced, so an empty
				// duration map gives an empty count.
				final Map<EAggregatedAttendanceDayType, Duration> durations = this.duration(attendance);

				// Guava returns a lazy view, and the function runs again on each read. Any
				// non-zero duration, negative ones included, counts as ONE.
				final Map<EAggregatedAttendanceDayType, BigDecimal> map = Maps.transformValues(durations, item -> {
						if (!item.isZero()) {
								return BigDecimal.ONE;
						} else {
								return BigDecimal.ZERO;
						}
				});
				return map;
		}

}
