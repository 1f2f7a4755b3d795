/*
 * Builds named reports over the past year of monthly measurement sums, limited to the users tied
 * to the current login. reportResponse resolves the report name to a type, builds a month series
 * with sumsInMonthSince and gives it to the mapper with a getter that picks which of the two
 * summed values to report. sumsInMonthSince queries the measurement handler once for each month
 * and fills months without data with a zero entry, so the series has no gaps.
 */
package de.minerel.erp.service.service.route.impl;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import de.lanneria.common.helper.DateTimeHelper;
import de.lanneria.common.response.reporting.ReportResponse;
import de.minerel.erp.service.model.exception.response.ResourceNotFoundException;
import de.minerel.erp.service.model.internal.dashboard.IReportCountDateBigDecimalBigDecimal;
import de.minerel.erp.service.model.internal.fieldname.EField;
import de.minerel.erp.service.model.internal.fieldname.FieldNamesFactory;
import de.minerel.erp.service.model.internal.reporting.EReportType;
import de.minerel.erp.service.model.jpa.user.User;
import de.minerel.erp.service.service.handler.MeasurementHandler;
import de.minerel.erp.service.service.mapper.ReportingMapper;
import de.minerel.erp.service.service.route.ReportingRoute;
import de.minerel.erp.service.service.security.UserService;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.springframework.stereotype.Service;

@Service
public class ReportingRouteImpl implements ReportingRoute
{

    private final MeasurementHandler measurementHandler;
    private final ReportingMapper reportingMapper;
    private final UserService userService;

    @Nonnull
    @Override
    public ReportResponse<String, BigDecimal> reportResponse( @NonNull final String reportNameCandidate )
    {
        // just try to lookup some report
        final Optional<EReportType> lookup = EReportType.lookup( reportNameCandidate );
        if ( lookup.isPresent() )
        {
            final EReportType reportType = lookup.get();
            // Both series reports use the same twelve-month data and differ only in the getter:
            // getValue1 for measurement values, getValue2 for wages.
            switch ( reportType )
            {
                case MEASUREMENT_VALUE_SUMS_PER_MONTH:
                    return this.reportingMapper.map( reportType, this.sumsInMonthSince( DateTimeHelper.today()
                                                                                                      .minusYears( 1L ) ), IReportCountDateBigDecimalBigDecimal::getValue1 );
                case MEASUREMENT_WAGE_SUMS_PER_MONTH:
                    return this.reportingMapper.map( reportType, this.sumsInMonthSince( DateTimeHelper.today()
                                                                                                      .minusYears( 1L ) ), IReportCountDateBigDecimalBigDecimal::getValue2 );
                default:
                    // A known report type without a series here gets an empty response rather than
                    // an error.
                    return ReportResponse.of( "", ImmutableList.of(), ImmutableList.of(), ImmutableList.of() );
            }
        }
        else
        {
            // An unknown name throws ResourceNotFoundException carrying the enum name, the report
            // key field name and the rejected candidate.
            throw ResourceNotFoundException.of( EReportType.class.getSimpleName(),
                                                FieldNamesFactory.simpleFieldName( EField.REPORT_KEY ),
                                                reportNameCandidate );
        }

    }

    @Nonnull
    private Iterable<IReportCountDateBigDecimalBigDecimal> sumsInMonthSince( @NonNull final LocalDate minDate )
    {
        final LocalDate today = DateTimeHelper.today();

        final ImmutableList.Builder<IReportCountDateBigDecimalBigDecimal> reportCountBuilder = ImmutableList.builder();

        // Months run from the first day of minDate's month up to, but not including, today. If
        // today is the 15th, the current month's first day is before today, so thirteen months are
        // included; on the 1st it equals today and is excluded, which gives twelve.
        for ( LocalDate referenceDate = minDate.withDayOfMonth( 1 ); referenceDate.isBefore( today ); referenceDate = referenceDate.plusMonths( 1L ) )
        {
            // myUsers is called again for every month, so each iteration refreshes the user set.
            Iterable<IReportCountDateBigDecimalBigDecimal> reportCounts = this.measurementHandler.sumInMonth( referenceDate, this.myUsers() );
            if ( !Iterables.isEmpty( reportCounts ) )
            {
                // Only the first row the handler returns for the month is used; any further rows
                // are ignored.
                reportCountBuilder.add( Iterables.get( reportCounts, 0 ) );
            }
            else
            {
                // A month with no rows gets a zero entry, so every month keeps its place in the
                // series.
                reportCountBuilder.add( this.empty( referenceDate ) );
            }
        }

        return reportCountBuilder.build();
    }

    @Nonnull
    private IReportCountDateBigDecimalBigDecimal empty( @NonNull final LocalDate reportDate )
    {
        // This anonymous implementation carries the month date as its label and zero for both
        // sums.
        return new IReportCountDateBigDecimalBigDecimal()
        {
            @Override
            public LocalDate getLabel()
            {
                return reportDate;
            }

            @Override
            public BigDecimal getValue1()
            {
                return BigDecimal.ZERO;
            }

            @Override
            public BigDecimal getValue2()
            {
                return BigDecimal.ZERO;
            }
        };
    }

    @Nonnull
    private Iterable<User> myUsers()
    {
        // The users assigned to the current login are refreshed through the user service before
        // they are used as the filter.
        return this.userService.refresh( this.userService.currentUsersAssignedToLogin() );
    }

    /**
     * All three collaborators arrive through constructor injection.
     */
    public ReportingRouteImpl( final MeasurementHandler measurementHandler, final ReportingMapper reportingMapper, final UserService userService )
    {
        this.measurementHandler = measurementHandler;
        this.reportingMapper = reportingMapper;
        this.userService = userService;
    }
}
