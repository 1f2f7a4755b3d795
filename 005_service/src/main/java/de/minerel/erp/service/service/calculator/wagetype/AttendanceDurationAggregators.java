/*
 * Adds up, per aggregated attendance day type, the durations and the counts that the injected
 * AttendanceDurationAggregator beans report for the attendances of one payroll month. Each
 * attendance is passed to every aggregator in turn. Each partial map is merged into a running map
 * that is seeded with zero for every day type. Because of that seeding, the result holds an entry
 * for every constant of the day type enum, even when nothing contributes to it. Both methods
 * follow the same loop; only the value type and the aggregator call differ.
 */
package de.minerel.erp.service.service.calculator.wagetype;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import de.minerel.erp.service.model.jpa.employee.attendance.Attendance;
import de.minerel.erp.service.model.jpa.employee.attendance.EAggregatedAttendanceDayType;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollMonth;
import de.minerel.erp.service.service.calculator.wagetype.aggregator.AttendanceDurationAggregator;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import lombok.NonNull;
import lombok.extern.log4j.Log4j2;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Log4j2
public class AttendanceDurationAggregators
{
    /**
     * The copy is fixed at construction, in the order the container supplies. Addition does not
     * depend on order, so the sums are the same whatever that order is.
     */
    private final List<AttendanceDurationAggregator> attendanceDurationAggregators;

    @Autowired
    public AttendanceDurationAggregators( final List<AttendanceDurationAggregator> attendanceDurationAggregators )
    {
        this.attendanceDurationAggregators = ImmutableList.copyOf( attendanceDurationAggregators );
    }

    @Nonnull
    public Map<EAggregatedAttendanceDayType, Duration> duration( @NonNull final PayrollMonth payrollMonth )
    {
        final List<Attendance> attendances = payrollMonth.getAttendances();

        final Map<EAggregatedAttendanceDayType, Duration> collectedAggregations = Maps.newHashMap();

        // Seeding every constant with zero ensures get(k) in the merge below always finds a value
        // to add to. It also means callers see zero rather than a missing key for unused types.
        for ( final EAggregatedAttendanceDayType value : EAggregatedAttendanceDayType.values() )
        {
            collectedAggregations.put( value, Duration.ZERO );
        }

        for ( final Attendance attendance : attendances )
        {
            for ( final AttendanceDurationAggregator attendanceDurationAggregator : attendanceDurationAggregators )
            {
                final Map<EAggregatedAttendanceDayType, Duration> aggregate = attendanceDurationAggregator.duration( attendance );

                // Contributions for the same key add up across aggregators and attendances. For
                // example, PT2H from one aggregator and PT3H from another for the same type end as
                // PT5H.
                aggregate.forEach( ( k, v ) -> {
                    final Duration sum = collectedAggregations.get( k )
                                                              .plus( v );
                    collectedAggregations.put( k, sum );
                } );
            }
        }

        // An immutable copy is returned, so callers cannot alter the totals or the working map.
        return ImmutableMap.copyOf( collectedAggregations );
    }

    @Nonnull
    public Map<EAggregatedAttendanceDayType, BigDecimal> count( @NonNull final PayrollMonth payrollMonth )
    {
        final List<Attendance> attendances = payrollMonth.getAttendances();

        final Map<EAggregatedAttendanceDayType, BigDecimal> collectedAggregations = Maps.newHashMap();

        for ( final EAggregatedAttendanceDayType value : EAggregatedAttendanceDayType.values() )
        {
            collectedAggregations.put( value, BigDecimal.ZERO );
        }

        for ( final Attendance attendance : attendances )
        {
            for ( final AttendanceDurationAggregator attendanceDurationAggregator : attendanceDurationAggregators )
            {
                final Map<EAggregatedAttendanceDayType, BigDecimal> aggregate = attendanceDurationAggregator.count( attendance );

                aggregate.forEach( ( k, v ) -> {
                    // BigDecimal.add keeps the larger scale of its operands. Adding 0.5 to the
                    // zero seed therefore gives 0.5, not a rounded value.
                    final BigDecimal sum = collectedAggregations.get( k )
                                                                .add( v );
                    collectedAggregations.put( k, sum );
                } );
            }
        }

        return ImmutableMap.copyOf( collectedAggregations );
    }

}
