/*
 * Reports bad-weather time as sick-related time, but only when the attendance day is a sick day.
 * The constructor registers the base class under the AGG_BAD_WEATHER_SICK bucket. duration()
 * returns a map with at most one entry, and an empty map when nothing applies.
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

@Service
public class BadWeatherSickAttendanceDurationAggregator extends AttendanceDurationAggregator {

    public BadWeatherSickAttendanceDurationAggregator() {
        super(EAggregatedAttendanceDayType.AGG_BAD_WEATHER_SICK);
    }

    @Override
    @Nonnull
    public Map<EAggregatedAttendanceDayType, Duration> duration(@NonNull final Attendance attendance) {
        @NonNull
        final EAttendanceDayType employeeDayType = attendance.getEmployeeDayType();
        // A missing bad-weather duration is read as zero, so an attendance without that value
        // falls through to the empty-result branch and is never dereferenced as null.
        @NonNull
        final Duration badWeatherDuration = MoreObjects.firstNonNull(attendance.getBadWeatherDuration(), Duration.ZERO);

        // init
        @NonNull
        final Map<EAggregatedAttendanceDayType, Duration> result;

        // Both conditions must hold, for example PT2H bad weather on a SICK day yields
        // {AGG_BAD_WEATHER_SICK=PT2H}, while the same PT2H on any other day type, or PT0S on a
        // SICK day, yields an empty map.
        if (!badWeatherDuration.isZero() && EAttendanceDayType.SICK == employeeDayType) {
            // the bad weather duration, is only valid for sick days !
            result = ImmutableMap.of(
                    EAggregatedAttendanceDayType.AGG_BAD_WEATHER_SICK, badWeatherDuration
            );
        } else {
            // Returning no key rather than a zero-valued entry lets callers tell from the key set
            // alone that nothing was contributed.
            result = ImmutableMap.of();
        }

        return result;
    }

}
