/*
 * Turns one month's payroll data into per-day print entries for three outputs: an attendance
 * report, a bad weather report and the attendance listing of a single payroll month. All three
 * public methods follow the same path. Each builds the dates of the month, indexes attendances and
 * banking holidays by day of month, then walks every date and fills one print entry, from the
 * saved attendance when there is one and from blank defaults otherwise. Only the attendance report
 * uses the injected collaborators: it asks the handler for the contract's relevant payroll item
 * types and passes the standard and incentive ones to the wage type calculators. No mutable state
 * is kept; each call builds fresh immutable lists and maps.
 */
package de.minerel.erp.service.service.mapper;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Streams;

import de.minerel.erp.service.helper.DateRange;
import de.minerel.erp.service.model.internal.employee.payroll.WageTypeCalculationResult;
import de.minerel.erp.service.model.internal.print.attendances.CostCenterAttendancePrintBucket;
import de.minerel.erp.service.model.internal.print.payroll.AttendanceReportPrintStandard;
import de.minerel.erp.service.model.internal.print.payroll.AttendanceReportPrintStandardRow;
import de.minerel.erp.service.model.internal.print.payroll.BadWeatherReportPrintStandard;
import de.minerel.erp.service.model.internal.print.payroll.BadWeatherReportPrintStandardRow;
import de.minerel.erp.service.model.internal.print.payroll.PayrollMonthAttendance;
import de.minerel.erp.service.model.jpa.employee.attendance.Attendance;
import de.minerel.erp.service.model.jpa.employee.contract.LaborUnionContract;
import de.minerel.erp.service.model.jpa.employee.payroll.EPayrollItemClazz;
import de.minerel.erp.service.model.jpa.employee.payroll.EPayrollItemUnit;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollItemType;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollMonth;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollMonthItem;
import de.minerel.erp.service.model.jpa.generic.BankingHoliday;
import de.minerel.erp.service.model.jpa.generic.EDay;
import de.minerel.erp.service.model.jpa.generic.EDayType;
import de.minerel.erp.service.model.jpa.user.User;
import de.minerel.erp.service.service.calculator.wagetype.EWageType;
import de.minerel.erp.service.service.calculator.wagetype.WageTypeCalculators;
import de.minerel.erp.service.service.calculator.wagetype.calculator.WageCalculatorHelper;
import de.minerel.erp.service.service.handler.PayrollItemTypeHandler;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;

import lombok.NonNull;
import lombok.extern.log4j.Log4j2;

import org.springframework.stereotype.Service;

/**
 * Mapping Service from performed Attendance to Print Variants
 */
@Log4j2
@Service
public class AttendancePrintMapper {

    /**
     * static list of WageTypes to calculate
     */
    private static final Set<EWageType>        WAGE_TYPES_TO_CALCULATE = ImmutableSet.of(EWageType.STANDARD_WAGE, EWageType.INCENTIVE_WAGE);
    /**
     * WageType Calculation Service
     */
    private final        WageTypeCalculators   wageTypeCalculators;
    /**
     * Helper Service for relevant Payroll Item Types
     */
    private final        PayrollItemTypeHandler payrollItemTypeHandler;

    /**
     * Mapping Method
     *
     * @param yearMonth        month to print
     * @param payrollMonths    List of PayrollMonths that are to be aggregated
     * @param bankingHolidays  BankingHolidays that are to mark Red Days
     * @return a detailed list of rows by provided PayrollMonth:
     *          User, Attendance, BankingHolidays, WageTypes, Attendance aggregated by Type
     */
    public @Nonnull
    Iterable<AttendanceReportPrintStandardRow> attendanceReportRows(@NonNull final YearMonth yearMonth,
                                                                    @NonNull final Iterable<CostCenterAttendancePrintBucket> payrollMonths,
                                                                    @NonNull final Iterable<BankingHoliday> bankingHolidays) {

        // Every date of the requested month drives the inner loop, so each employee row gets one
        // entry per calendar day, in the order DateRange's list returns them, whether or not an
        // attendance was saved for that day.
        final Iterable<LocalDate> localDates = DateRange
                .from(yearMonth)
                .asList();

        // Collecting into a set drops repeated accounting months, so ten buckets of the same month
        // give a set of size one.
        final Iterable<LocalDate> accountingMonths = Streams
                .stream(payrollMonths)
                .map(CostCenterAttendancePrintBucket::getAccountingMonth)
                .collect(ImmutableSet.toImmutableSet());

        // All buckets must share one accounting month, and mixing two months throws before any row
        // is built. An empty bucket list passes and yields an empty result. Buckets are compared
        // only with each other, and the printed dates come from yearMonth alone.
        if (Iterables.size(accountingMonths) > 1) {
            throw new IllegalArgumentException("Payroll Months are not allowed to be from different Months");
        }

        // Rows keep the iteration order of the buckets, one row per bucket.
        final ImmutableList.Builder<AttendanceReportPrintStandardRow> rowsBuilder = ImmutableList.builder();

        // Each bucket wraps one payroll month. An employee who appears in two cost center buckets
        // gets two rows, and the calculators run once per bucket.
        for (final CostCenterAttendancePrintBucket costCenterAttendancePrintBucket : payrollMonths) {

            // Identity fields are read once per bucket; a payroll month without a user fails on
            // the next line with a NullPointerException.
            final PayrollMonth   payrollMonth          = costCenterAttendancePrintBucket.getPayrollMonth();
            final User           user                  = payrollMonth.getUser();
            final Integer        personalNumber        = user.getPersonalNumber();
            final String         firstName             = user.getFirstName();
            final String         lastName              = user.getLastName();
            // The contract decides which payroll item types the handler returns as relevant for
            // this employee.
            final LaborUnionContract laborUnionContract = payrollMonth.getLaborUnionContract();

            // attendances wage
            final BigDecimal effectiveWagePerHour = WageCalculatorHelper.effectiveWagePerHour(yearMonth, user);

            // get all Payroll Item Types that are relevant to the Calculation
            final Iterable<PayrollItemType> payrollItemTypes = payrollItemTypeHandler
                    .relevantUnique(laborUnionContract);

            // Only types whose wage type is STANDARD_WAGE or INCENTIVE_WAGE reach the calculators.
            // A type with any other wage type, or none, is dropped, since the immutable set's
            // contains is false for it.
            final ImmutableList<PayrollItemType> collect = Streams
                    .stream(payrollItemTypes)
                    .filter(item -> WAGE_TYPES_TO_CALCULATE.contains(item.getWageType()))
                    .collect(ImmutableList.toImmutableList());

            // calculate wage types
            final Iterable<WageTypeCalculationResult> calculate = wageTypeCalculators
                    .calculate(payrollMonth, collect);

            // Sums the value of every STANDARD_WAGE result, starting from zero. With no matching
            // result this gives BigDecimal.ZERO, and results of 1200.00 and 300.50 give 1500.50.
            final BigDecimal standardWage = Streams
                    .stream(calculate)
                    .filter(item -> item.getWageCalculation() == EWageType.STANDARD_WAGE)
                    .map(WageTypeCalculationResult::getValue)
                    .reduce(BigDecimal.ZERO, BigDecimal::add);

            // The incentive total sums the description value of the INCENTIVE_WAGE results, not
            // their value, and also starts at zero when none match.
            final BigDecimal incentiveWage = Streams
                    .stream(calculate)
                    .filter(item -> item.getWageCalculation() == EWageType.INCENTIVE_WAGE)
                    .map(WageTypeCalculationResult::getDescriptionValue)
                    .reduce(BigDecimal.ZERO, BigDecimal::add);

            // A payroll month without an attendance list counts as having no attendances, so every
            // day then takes the empty-value branch below.
            final Iterable<Attendance> attendances = MoreObjects.<Iterable<Attendance>>firstNonNull(
                    payrollMonth.getAttendances(),
                    ImmutableList.of()
            );

            // Attendances with a null date are dropped before keying. Keys are the day number
            // only, so two attendances on the same day number make the collector throw
            // IllegalArgumentException for a duplicate key.
            final ImmutableMap<Integer, Attendance> attendancesByDay = Streams
                    .stream(attendances)
                    .filter(item -> null != item.getDate())
                    .collect(ImmutableMap.toImmutableMap(Attendance::getDayOfMonth, item -> item));

            // Holidays are matched by day number only: a holiday record on day 3 marks the 3rd of
            // the printed month, whatever month it names. Two holidays with the same day number
            // make the collector throw. This map is rebuilt for every bucket from the same input.
            final ImmutableMap<Integer, BankingHoliday> bankingHolidaysByDay = Streams
                    .stream(bankingHolidays)
                    .filter(item -> null != item.getDayOfMonth())
                    .collect(ImmutableMap.toImmutableMap(BankingHoliday::getDayOfMonth, item -> item));

            // hourly wages
            final List<PayrollMonthItem> payrollMonthItems = MoreObjects.firstNonNull(payrollMonth.getPayrollMonthItems(), ImmutableList.of());
            @SuppressWarnings ( "java:S1065" )
            final ImmutableList<PayrollMonthItem> payrollMonthItemsWithHours = payrollMonthItems
                    .stream()
                    .filter(item -> item.getPayrollItemClazz() == EPayrollItemClazz.AUXILIARY_WAGE)
                    .filter(item -> null != item.getPayrollItemType() && Objects.equals(item.getPayrollItemType().getUnit(), EPayrollItemUnit.HOUR))
                    .filter(item -> item.getValue().compareTo(BigDecimal.ZERO) != 0)
                    .collect(ImmutableList.toImmutableList());

            // create row data
            final AttendanceReportPrintStandardRow row = new AttendanceReportPrintStandardRow();
            // Wage totals and the hourly wage are set once per employee row, not per day.
            row.setStandardWageAggregated(standardWage);
            row.setIncentiveWageAggregated(incentiveWage);
            // The personal number is unboxed here, so an employee without one fails with a
            // NullPointerException.
            row.setEmployeePersonalNumber(Integer.toString(personalNumber));
            row.setEmployeeFirstName(firstName);
            row.setEmployeeLastName(lastName);
            row.setEffectiveWagePerHour(effectiveWagePerHour);

            // print row data
            final ImmutableMap.Builder<LocalDate, AttendanceReportPrintStandard> attendancesBuilder
                    = ImmutableMap.builder();

            // Builds one print entry per date of the month, keyed by that date.
            for (final LocalDate localDate : localDates) {

                // create report data row
                final AttendanceReportPrintStandard attendanceReportPrintStandard = new AttendanceReportPrintStandard();

                final int     dayOfMonth = localDate.getDayOfMonth();
                // The weekday comes from the date itself and does not depend on the holiday check.
                final EDay    day        = EDay.from(localDate.getDayOfWeek());
                // A date is BANKING_HOLIDAY when its day number is in the holiday map and STANDARD
                // otherwise, also on weekends, whose weekday is carried separately in day.
                final boolean isBankingHoliday    = bankingHolidaysByDay.containsKey(dayOfMonth);
                final EDayType dayType    = isBankingHoliday
                        ? EDayType.BANKING_HOLIDAY
                        : EDayType.STANDARD;

                attendanceReportPrintStandard.setDate(localDate);
                attendanceReportPrintStandard.setDay(day);
                attendanceReportPrintStandard.setDayType(dayType);

                // check expected attendance
                final Attendance attendance = attendancesByDay.get(dayOfMonth);
                // A saved attendance copies its audit fields, day type, durations, site and
                // remarks as they are.
                if (null != attendance) {

                    attendanceReportPrintStandard.setCreatedBy(attendance.getCreatedBy());
                    attendanceReportPrintStandard.setCreatedOn(attendance.getCreatedOn());
                    attendanceReportPrintStandard.setUpdatedBy(attendance.getUpdatedBy());
                    attendanceReportPrintStandard.setUpdatedOn(attendance.getUpdatedOn());
                    attendanceReportPrintStandard.setEmployeeDayType(attendance.getEmployeeDayType());
                    attendanceReportPrintStandard.setWorkDuration(attendance.getWorkDuration());
                    attendanceReportPrintStandard.setBreakDuration(attendance.getBreakDuration());
                    attendanceReportPrintStandard.setBadWeatherDuration(attendance.getBadWeatherDuration());
                    attendanceReportPrintStandard.setConstructionSite(attendance.getConstructionSite());
                    attendanceReportPrintStandard.setRemarks(attendance.getRemarks());

                    // Leader number and full name come from the leader's own user record, not from
                    // this row's employee. Without a leader, both fields keep the values the new
                    // print object starts with.
                    final User squadLeader = attendance.getSquadLeader();
                    if (null != squadLeader) {
                        attendanceReportPrintStandard.setSquadLeaderPersonalNumber(squadLeader.getPersonalNumber());
                        attendanceReportPrintStandard.setSquadLeaderFullName(squadLeader.getFullName());
                    }
                } else {
                    /*
                     * Attendance not saved, still print in Template | set "empty values"
                     */
                    attendanceReportPrintStandard.setCreatedBy("");
                    attendanceReportPrintStandard.setCreatedOn(null);
                    attendanceReportPrintStandard.setUpdatedBy("");
                    attendanceReportPrintStandard.setUpdatedOn(null);
                    // Durations are zero rather than null, so a missing day reads as 0 hours. The
                    // employee day type is not set in this branch and keeps the new object's
                    // starting value.
                    attendanceReportPrintStandard.setWorkDuration(Duration.ZERO);
                    attendanceReportPrintStandard.setBreakDuration(Duration.ZERO);
                    attendanceReportPrintStandard.setBadWeatherDuration(Duration.ZERO);
                    attendanceReportPrintStandard.setConstructionSite("");
                    attendanceReportPrintStandard.setRemarks("");
                    attendanceReportPrintStandard.setSquadLeaderPersonalNumber(null);
                    attendanceReportPrintStandard.setSquadLeaderFullName("");
                }

                // ImmutableMap keeps insertion order, so the days stay in the order of the date
                // list.
                attendancesBuilder.put(localDate, attendanceReportPrintStandard);
            }

            // The per-day map is built only after all dates are filled, so each row gets its own
            // complete immutable map.
            row.setAttendances(attendancesBuilder.build());


            // The per-type aggregates come precomputed from the bucket, not from the attendances
            // walked above.
            row.setDurationAggregatedByType(costCenterAttendancePrintBucket.getDurationAggregatedByType());
            row.setDayCountAggregatedByType(costCenterAttendancePrintBucket.getDayCountAggregatedByType());

            rowsBuilder.add(row);
        }

        // Immutable list; empty when no buckets were passed.
        return rowsBuilder.build();
    }

    /**
     * Mapping Method.
     * Maps  PayrollMonths -> BadWeatherReport -> YearMonth
     *
     * @param yearMonth        month to print
     * @param payrollMonths    List of PayrollMonths that are to be aggregated
     * @param bankingHolidays  BankingHolidays that are to mark Red Days
     * @return BadWeatherReport
     */
    public @Nonnull
    Iterable<BadWeatherReportPrintStandardRow> badWeatherReportRows(@NonNull final YearMonth yearMonth,
                                                                    @NonNull final Iterable<CostCenterAttendancePrintBucket> payrollMonths,
                                                                    @NonNull final Iterable<BankingHoliday> bankingHolidays) {

        // Uses the same month dates, the same single-accounting-month rule and the same day-number
        // keying as the attendance report, with the same duplicate and empty cases.
        final Iterable<LocalDate> localDates = DateRange
                .from(yearMonth)
                .asList();

        final Iterable<LocalDate> accountingMonths = Streams
                .stream(payrollMonths)
                .map(CostCenterAttendancePrintBucket::getAccountingMonth)
                .collect(ImmutableSet.toImmutableSet());

        // No wage figures are part of this report, so neither collaborator is called in this
        // method.
        if (Iterables.size(accountingMonths) > 1) {
            throw new IllegalArgumentException("Payroll Months are not allowed to be from different Months");
        }

        final ImmutableList.Builder<BadWeatherReportPrintStandardRow> rowsBuilder = ImmutableList.builder();

        for (final CostCenterAttendancePrintBucket costCenterAttendancePrintBucket : payrollMonths) {

            // A payroll month without a user fails with a NullPointerException on the following
            // line.
            final PayrollMonth   payrollMonth   = costCenterAttendancePrintBucket.getPayrollMonth();
            final User           user           = payrollMonth.getUser();
            final Integer        personalNumber = user.getPersonalNumber();
            final String         firstName      = user.getFirstName();
            final String         lastName       = user.getLastName();

            // A null attendance list becomes empty, so the employee still gets a full month of
            // blank entries.
            final Iterable<Attendance> attendances           = MoreObjects.<Iterable<Attendance>>firstNonNull(
                    payrollMonth.getAttendances(),
                    ImmutableList.of()
            );

            // build map by day in month
            final ImmutableMap<Integer, Attendance> attendancesByDay = Streams
                    .stream(attendances)
                    .filter(item -> null != item.getDate())
                    .collect(ImmutableMap.toImmutableMap(Attendance::getDayOfMonth, item -> item));

            // build banking holidays by day in month
            final ImmutableMap<Integer, BankingHoliday> bankingHolidaysByDay = Streams
                    .stream(bankingHolidays)
                    .filter(item -> null != item.getDayOfMonth())
                    .collect(ImmutableMap.toImmutableMap(BankingHoliday::getDayOfMonth, item -> item));

            // aggregated hours
            final List<PayrollMonthItem> payrollMonthItems = MoreObjects
                    .firstNonNull(payrollMonth.getPayrollMonthItems(), ImmutableList.of());

            @SuppressWarnings ( "java:S1065" )
            final ImmutableList<PayrollMonthItem> payrollMonthItemsWithHours = payrollMonthItems
                    .stream()
                    .filter(item -> item.getPayrollItemClazz() == EPayrollItemClazz.AUXILIARY_WAGE)
                    .filter(item -> null != item.getPayrollItemType() && Objects.equals(item.getPayrollItemType().getUnit(), EPayrollItemUnit.HOUR))
                    .filter(item -> item.getValue().compareTo(BigDecimal.ZERO) != 0)
                    .collect(ImmutableList.toImmutableList());

            // create row data
            final BadWeatherReportPrintStandardRow row = new BadWeatherReportPrintStandardRow();
            // Only identity fields are set per employee; no wage totals or hourly rate are added
            // here.
            row.setEmployeePersonalNumber(Integer.toString(personalNumber));
            row.setEmployeeFirstName(firstName);
            row.setEmployeeLastName(lastName);

            // print row data
            final ImmutableMap.Builder<LocalDate, BadWeatherReportPrintStandard> attendancesBuilder
                    = ImmutableMap.builder();

            for (final LocalDate localDate : localDates) {

                final BadWeatherReportPrintStandard badWeatherReportPrintStandard = new BadWeatherReportPrintStandard();

                final int     dayOfMonth     = localDate.getDayOfMonth();
                final EDay   day            = EDay.from(localDate.getDayOfWeek());
                final boolean isBankingHoliday    = bankingHolidaysByDay.containsKey(dayOfMonth);
                // Same rule as the attendance report: banking holiday by day number, otherwise
                // standard.
                final EDayType dayType         = isBankingHoliday ? EDayType.BANKING_HOLIDAY : EDayType.STANDARD;

                badWeatherReportPrintStandard.setDate(localDate);
                badWeatherReportPrintStandard.setDay(day);
                badWeatherReportPrintStandard.setDayType(dayType);

                final Attendance attendance = attendancesByDay.get(dayOfMonth);
                // Present attendances copy day type, durations, site and remarks; audit and squad
                // leader fields are not part of this entry.
                if (null != attendance) {

                    badWeatherReportPrintStandard.setEmployeeDayType(attendance.getEmployeeDayType());
                    badWeatherReportPrintStandard.setWorkDuration(attendance.getWorkDuration());
                    badWeatherReportPrintStandard.setBreakDuration(attendance.getBreakDuration());
                    badWeatherReportPrintStandard.setBadWeatherDuration(attendance.getBadWeatherDuration());
                    badWeatherReportPrintStandard.setConstructionSite(attendance.getConstructionSite());
                    badWeatherReportPrintStandard.setRemarks(attendance.getRemarks());
                } else {
                    // Missing days get zero durations and empty site and remarks; the employee day
                    // type stays unset.
                    badWeatherReportPrintStandard.setWorkDuration(Duration.ZERO);
                    badWeatherReportPrintStandard.setBreakDuration(Duration.ZERO);
                    badWeatherReportPrintStandard.setBadWeatherDuration(Duration.ZERO);
                    badWeatherReportPrintStandard.setConstructionSite("");
                    badWeatherReportPrintStandard.setRemarks("");
                }

                // Insertion order is kept, so days print in date-list order.
                attendancesBuilder.put(localDate, badWeatherReportPrintStandard);
            }

            row.setAttendances(attendancesBuilder.build());

            // The total is built from the full attendance list, including entries left out of the
            // day map for a null date. The helper is applied to each attendance's work duration.
            final Duration durationAggregated = WageCalculatorHelper
                    .durationInHours(attendances, Attendance::getWorkDuration);

            row.setDurationAggregated(durationAggregated);
            // Per-type aggregates come from the bucket, as in the attendance report.
            row.setDurationAggregatedByType(costCenterAttendancePrintBucket.getDurationAggregatedByType());
            row.setDayCountAggregatedByType(costCenterAttendancePrintBucket.getDayCountAggregatedByType());

            rowsBuilder.add(row);
        }

        // Immutable list with one row per bucket; empty for no buckets.
        return rowsBuilder.build();
    }

    /**
     * Mapping Method.
     *
     * @param payrollMonth    PayrollMonth whose attendances are to be listed
     * @param bankingHolidays BankingHolidays that are to mark Red Days
     * @return one attendance entry per day of the PayrollMonth's accounting month
     */
    public @Nonnull
    Iterable<PayrollMonthAttendance> payrollMonthAttendanceRows(@NonNull final PayrollMonth payrollMonth,
                                                                @NonNull final Iterable<BankingHoliday> bankingHolidays) {

        // The month comes from the payroll month itself, so no bucket or month check is needed.
        // YearMonth.from throws DateTimeException when the accounting month lacks year and month
        // fields, and it fails on null.
        final YearMonth yearMonth = YearMonth.from(payrollMonth.getAccountingMonth());

        final Iterable<LocalDate> localDates = DateRange
                .from(yearMonth)
                .asList();

        // A missing attendance list becomes empty, which still yields a full month of blank
        // entries.
        final Iterable<Attendance> attendances = MoreObjects.<Iterable<Attendance>>firstNonNull(
                payrollMonth.getAttendances(),
                ImmutableList.of()
        );

        // Keyed by day number as in the report methods: null-date attendances are dropped, and
        // duplicate day numbers throw.
        final ImmutableMap<Integer, Attendance> attendancesByDay = Streams
                .stream(attendances)
                .filter(item -> null != item.getDate())
                .collect(ImmutableMap.toImmutableMap(Attendance::getDayOfMonth, item -> item));

        // Holidays are matched by day number only, and duplicate day numbers throw.
        final ImmutableMap<Integer, BankingHoliday> bankingHolidaysByDay = Streams
                .stream(bankingHolidays)
                .filter(item -> null != item.getDayOfMonth())
                .collect(ImmutableMap.toImmutableMap(BankingHoliday::getDayOfMonth, item -> item));

        // print row data
        final ImmutableList.Builder<PayrollMonthAttendance> attendancesBuilder = ImmutableList.builder();
        // Produces a list in date order rather than a map, since each entry carries its own date
        // and day of month.
        for (final LocalDate localDate : localDates) {

            // create report data row
            final PayrollMonthAttendance payrollMonthAttendance = new PayrollMonthAttendance();

            final int     dayOfMonth = localDate.getDayOfMonth();
            final EDay    day        = EDay.from(localDate.getDayOfWeek());
            // Day type follows the same rule: holiday by day number, otherwise standard.
            final boolean isBankingHoliday    = bankingHolidaysByDay.containsKey(dayOfMonth);
            final EDayType dayType    = isBankingHoliday
                    ? EDayType.BANKING_HOLIDAY
                    : EDayType.STANDARD;

            payrollMonthAttendance.setDate(localDate);
            payrollMonthAttendance.setDay(day);
            payrollMonthAttendance.setDayType(dayType);
            // The day of month is stored next to the full date, for example 7 for the seventh.
            payrollMonthAttendance.setDayOfMonth(localDate.getDayOfMonth());

            // check expected attendance
            final Attendance attendance = attendancesByDay.get(dayOfMonth);
            // A saved attendance also passes its id and its work start and end, fields the two
            // report mappings do not copy.
            if (null != attendance) {

                payrollMonthAttendance.setId(attendance.getId());
                payrollMonthAttendance.setCreatedBy(attendance.getCreatedBy());
                payrollMonthAttendance.setCreatedOn(attendance.getCreatedOn());
                payrollMonthAttendance.setUpdatedBy(attendance.getUpdatedBy());
                payrollMonthAttendance.setUpdatedOn(attendance.getUpdatedOn());
                payrollMonthAttendance.setEmployeeDayType(attendance.getEmployeeDayType());
                payrollMonthAttendance.setWorkStart(attendance.getWorkStart());
                payrollMonthAttendance.setWorkEnd(attendance.getWorkEnd());
                payrollMonthAttendance.setWorkDuration(attendance.getWorkDuration());
                payrollMonthAttendance.setBreakDuration(attendance.getBreakDuration());
                payrollMonthAttendance.setBadWeatherDuration(attendance.getBadWeatherDuration());
                payrollMonthAttendance.setConstructionSite(attendance.getConstructionSite());
                payrollMonthAttendance.setRemarks(attendance.getRemarks());

                // Leader fields are filled only when a leader is assigned and otherwise keep the
                // new object's starting values.
                final User squadLeader = attendance.getSquadLeader();
                if (null != squadLeader) {
                    payrollMonthAttendance.setSquadLeaderPersonalNumber(squadLeader.getPersonalNumber());
                    payrollMonthAttendance.setSquadLeaderFullName(squadLeader.getFullName());
                }
            } else {
                /*
                 * Attendance not saved, still print in Template | set "empty values"
                 */
                payrollMonthAttendance.setCreatedBy("");
                payrollMonthAttendance.setCreatedOn(null);
                payrollMonthAttendance.setUpdatedBy("");
                payrollMonthAttendance.setUpdatedOn(null);
                // Without an attendance, the id, work start, work end and employee day type stay
                // unset, while the durations read as zero.
                payrollMonthAttendance.setWorkDuration(Duration.ZERO);
                payrollMonthAttendance.setBreakDuration(Duration.ZERO);
                payrollMonthAttendance.setBadWeatherDuration(Duration.ZERO);
                payrollMonthAttendance.setConstructionSite("");
                payrollMonthAttendance.setRemarks("");
                payrollMonthAttendance.setSquadLeaderPersonalNumber(null);
                payrollMonthAttendance.setSquadLeaderFullName("");
            }

            attendancesBuilder.add(payrollMonthAttendance);
        }

        // Always one entry per listed date of the accounting month, even when the payroll month
        // has no attendances at all.
        return attendancesBuilder.build();
    }

    /**
     * Spring constructor
     *
     * @param wageTypeCalculators    WageType Calculation Service
     * @param payrollItemTypeHandler Helper Service for relevant Payroll Item Types
     */
    public AttendancePrintMapper(final WageTypeCalculators wageTypeCalculators,
                                 final PayrollItemTypeHandler payrollItemTypeHandler) {
        // Both collaborators are stored as given, and only attendanceReportRows uses them.
        this.wageTypeCalculators = wageTypeCalculators;
        this.payrollItemTypeHandler = payrollItemTypeHandler;
    }
}
