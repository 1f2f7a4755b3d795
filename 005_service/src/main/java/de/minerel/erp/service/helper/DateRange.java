/*
 * Iterable over every day of a Guava date range, built either from a whole month or from a given
 * range. iterator, stream and asList all derive from one stream that steps one day at a time from
 * the lower endpoint to the upper endpoint.
 */
package de.minerel.erp.service.helper;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.temporal.ChronoUnit;
import java.util.Iterator;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import lombok.AccessLevel;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor( access = AccessLevel.PRIVATE )
public class DateRange implements Iterable< LocalDate > {

    /**
     * Must have both endpoints, because stream reads lowerEndpoint and upperEndpoint, which throw
     * for an unbounded side.
     */
    @NonNull private final Range< LocalDate > dateRange;

    @Override
    public Iterator< LocalDate > iterator() {
        return stream().iterator();
    }

    @Nonnull
    public Stream< LocalDate > stream() {

        final LocalDate lowerBound = dateRange.lowerEndpoint();
        final LocalDate upperBound = dateRange.upperEndpoint();

        // The count is the days between the endpoints plus one, so both dates are included whether
        // the bounds are open or closed. A 30-day month gives 30 dates.
        return Stream.iterate( lowerBound, d -> d.plusDays( 1 ) ).limit( ChronoUnit.DAYS.between( lowerBound, upperBound ) + 1 );

    }

    @Nonnull
    public Iterable< LocalDate > asList() {
        // ImmutableSet keeps encounter order, so the dates stay ascending.
        return stream().collect( ImmutableSet.toImmutableSet() );
    }

    @Nonnull
    public static DateRange from( @NonNull final YearMonth yearMonth ) {

        final LocalDate startDate = yearMonth.atDay( 1 );
        final LocalDate endDate = yearMonth.atEndOfMonth();
        // Closed on both ends, from day 1 through the last day of the month, leap February
        // included.
        final Range< LocalDate > dateRange = Range.closed( startDate, endDate );

        return of( dateRange );

    }

    public static DateRange of( @NonNull final Range< LocalDate > dateRange ) {
        return new DateRange( dateRange );
    }
}
