/*
 * Builds Guava ranges from optional endpoints, leaving any missing side unbounded. It also reports
 * which ranges in a sequence overlap ranges that came before them, using a TreeRangeSet of
 * everything seen so far.
 */
package de.minerel.erp.service.helper;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Range;
import com.google.common.collect.RangeSet;
import com.google.common.collect.TreeRangeSet;

import java.time.LocalDate;
import java.time.LocalDateTime;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;

public class DateRangeHelper {

    @Nonnull
    public static Iterable< Range< LocalDate > > overlappingDates( @NonNull final Iterable< Range< LocalDate > > dateRanges ) {

        final ImmutableList.Builder< Range< LocalDate > > overlappingBuilder = ImmutableList.builder();
        final RangeSet< LocalDate > set = TreeRangeSet.create();

        for ( Range< LocalDate > dateRange : dateRanges ) {
            // A range is reported when it intersects any earlier range, so the first range of an
            // overlapping pair is never listed. For [1–5], [4–8], [10–12] only [4–8] is returned,
            // and closed ranges sharing just one day also count.
            if ( set.intersects( dateRange ) ) {
                overlappingBuilder.add( dateRange );
            }
            // Added after the check so that a range is not tested against itself.
            set.add( dateRange );
        }

        return overlappingBuilder.build();

    }

    @Nonnull
    public static Range< LocalDate > dateRange( @Nullable final LocalDate dateRangeFrom, @Nullable final LocalDate dateRangeTo ) {

        // Given endpoints are inclusive, and a missing endpoint leaves that side unbounded. With
        // both missing, the result covers all dates. Range.closed throws if from is after to.
        if ( null != dateRangeFrom && null != dateRangeTo ) {
            return Range.closed( dateRangeFrom, dateRangeTo );
        } else if ( null != dateRangeFrom ) {
            return Range.atLeast( dateRangeFrom );
        } else if ( null != dateRangeTo ) {
            return Range.atMost( dateRangeTo );
        } else {
            return Range.all();
        }

    }

    @Nonnull
    public static Range< LocalDateTime > dateTimeRange( @Nullable final LocalDateTime dateTimeRangeFrom, @Nullable final LocalDateTime dateTimeRangeTo ) {

        // Same rules as dateRange, applied to date-times.
        if ( null != dateTimeRangeFrom && null != dateTimeRangeTo ) {
            return Range.closed( dateTimeRangeFrom, dateTimeRangeTo );
        } else if ( null != dateTimeRangeFrom ) {
            return Range.atLeast( dateTimeRangeFrom );
        } else if ( null != dateTimeRangeTo ) {
            return Range.atMost( dateTimeRangeTo );
        } else {
            return Range.all();
        }

    }

}
