/*
 * Fills attendance records with the default working times that the employee's labor union contract
 * config sets for each day of the week. The bulk apply resolves the config, the squad leader and
 * the month's banking holidays once. It then passes each record through the per-record apply,
 * which sets the day type and origin, and on to applyContractData. reset reaches applyContractData
 * directly and derives user, month and contract from the record's payroll month instead. Every
 * path changes the given Attendance objects in place and returns them.
 */
package de.minerel.erp.service.service.calculator.attendance;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.google.common.collect.Streams;

import de.minerel.erp.service.helper.DurationHelper;
import de.minerel.erp.service.helper.EmployeeHelper;
import de.minerel.erp.service.helper.LocalTimeHelper;
import de.minerel.erp.service.helper.MapsHelper;
import de.minerel.erp.service.model.jpa.employee.attendance.Attendance;
import de.minerel.erp.service.model.jpa.employee.attendance.EAttendanceDayType;
import de.minerel.erp.service.model.jpa.employee.attendance.EAttendanceOrigin;
import de.minerel.erp.service.model.jpa.employee.contract.LaborUnionContract;
import de.minerel.erp.service.model.jpa.employee.contract.LaborUnionContractConfig;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollMonth;
import de.minerel.erp.service.model.jpa.generic.BankingHoliday;
import de.minerel.erp.service.model.jpa.generic.EDayType;
import de.minerel.erp.service.model.jpa.generic.EFederalState;
import de.minerel.erp.service.model.jpa.user.User;
import de.minerel.erp.service.service.handler.BankingHolidayHandler;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.YearMonth;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class AttendanceGenerator
{
  private static final Logger log = LogManager.getLogger(AttendanceGenerator.class);

  /**
   * Monday to Thursday share the config's normal begin, end, break and hours. Friday has its own
   * set because the config carries separate Friday values, and a day in neither set (Saturday,
   * Sunday) gets no times at all.
   */
  private static final Iterable<DayOfWeek> NORMAL_WEEK_DAY = ImmutableSet.of(
      DayOfWeek.MONDAY, DayOfWeek.TUESDAY, DayOfWeek.WEDNESDAY, DayOfWeek.THURSDAY);

  private static final Iterable<DayOfWeek> FRIDAY_WEEK_DAY = ImmutableSet.of(DayOfWeek.FRIDAY);

  private final BankingHolidayHandler bankingHolidayHandler;

  /**
   * Prepares every attendance of one user and month, doing the shared lookups once here rather
   * than per record. The returned immutable list holds the same Attendance instances, each changed
   * by the per-record apply.
   */
  @Nonnull
  public Iterable<Attendance> apply(@NonNull final EAttendanceOrigin origin,
                                    @NonNull final User user,
                                    @NonNull final YearMonth yearMonth,
                                    @NonNull final LaborUnionContract laborUnionContract,
                                    @NonNull final Iterable<Attendance> attendances,
                                    @NonNull final Iterable<LocalDate> notWorkingDays)
  {
    // The distinct dates serve only the emptiness test below: min and max are present together
    // exactly when attendances holds at least one record.
    final Iterable<LocalDate> dates = Streams.stream(attendances)
                                             .map(Attendance::getDate)
                                             .collect(ImmutableSet.toImmutableSet());

    final Optional<LocalDate> min = Streams.stream(dates)
                                           .min(LocalDate::compareTo);
    final Optional<LocalDate> max = Streams.stream(dates)
                                           .max(LocalDate::compareTo);

    // A contract without a federal state falls back to ALL when banking holidays are looked up.
    final EFederalState federalState = MoreObjects.firstNonNull(laborUnionContract.getFederalState(), (EFederalState.ALL));

    if (min.isPresent() && max.isPresent())
    {
      final LaborUnionContractConfig laborUnionContractConfig = EmployeeHelper.currentContractConfigFailing(yearMonth, laborUnionContract);

      final User squadLeader = user.getSquadLeader();

      final Iterable<BankingHoliday> relatedBankingHolidays = bankingHolidayHandler.findByFederalStateAndYearMonthNotFailing(federalState,
                                                                                                                            yearMonth);

      // Holidays are keyed by day of month so the per-record apply can test a date with one
      // lookup, and the multimap keeps several holidays that fall on the same day.
      final Multimap<Integer, BankingHoliday> bankingHolidaysByDayOfMonth = MapsHelper.map(relatedBankingHolidays,
                                                                                           BankingHoliday::getDayOfMonth,
                                                                                           item -> item);

      return Streams.stream(attendances)
                    .map(item -> apply(origin, bankingHolidaysByDayOfMonth, notWorkingDays, laborUnionContractConfig, squadLeader, item))
                    .collect(ImmutableList.toImmutableList());
    }

    // With no attendances there is nothing to fill, so the input is handed back unchanged and no
    // contract config is resolved.
    return attendances;
  }

  /**
   * Holidays are matched by day number only, so the map must hold holidays of the attendance's own
   * month: a holiday keyed 3 marks any record dated the 3rd. Non-working days are matched by full
   * date.
   */
  @Nonnull
  public Attendance apply(@NonNull final EAttendanceOrigin origin,
                          @NonNull final Multimap<Integer, BankingHoliday> bankingHolidayByDayOfMonth,
                          @NonNull final Iterable<LocalDate> notWorkingDays,
                          @NonNull final LaborUnionContractConfig laborUnionContractConfig,
                          @Nullable final User squadLeader,
                          @NonNull final Attendance attendance)
  {
    final LocalDate date = attendance.getDate();

    final int dayOfMonth = date.getDayOfMonth();

    final boolean isNonWorkingDay = Iterables.contains(notWorkingDays, date);
    final boolean isBankingHoliday = bankingHolidayByDayOfMonth.containsKey(dayOfMonth);

    final EDayType defaultDayType = isBankingHoliday ? EDayType.BANKING_HOLIDAY : EDayType.STANDARD;

    // applyContractData reads this day type to decide holiday handling, so it has to be written
    // before that call.
    attendance.setDayType(defaultDayType);
    attendance.setOrigin(origin);
    attendance.setConstructionSite("");

    return applyContractData(laborUnionContractConfig, squadLeader, attendance, isNonWorkingDay);
  }

  /**
   * Recomputes contract defaults for an attendance that already belongs to a payroll month, taking
   * user, accounting month, contract and config from that payroll month. Unlike the per-record
   * apply, it keeps the stored day type, so a record already marked BANKING_HOLIDAY is still
   * treated as a holiday.
   */
  @Nonnull
  public Attendance reset(@NonNull final Attendance attendance, final boolean nonWorkingDay)
  {
    final PayrollMonth payrollMonth = attendance.getPayrollMonth();
    final User user = payrollMonth.getUser();
    final YearMonth accountingMonth = YearMonth.from(payrollMonth.getAccountingMonth());

    final User squadLeader = user.getSquadLeader();

    final LaborUnionContract laborUnionContract = EmployeeHelper.currentLaborUnionContractFailing(user, accountingMonth);

    final LaborUnionContractConfig laborUnionContractConfig = EmployeeHelper.currentContractConfigFailing(accountingMonth,
                                                                                                          laborUnionContract);

    // Only lastOrigin changes here, and origin keeps its earlier value.
    attendance.setLastOrigin(EAttendanceOrigin.BAD_WEATHER);
    attendance.setConstructionSite("");

    return applyContractData(laborUnionContractConfig, squadLeader, attendance, nonWorkingDay);
  }

  /**
   * Writes both the current and the default work fields of one attendance from the contract
   * config, based on weekday, holiday day type and the non-working flag, and returns the same
   * instance.
   */
  @Nonnull
  public Attendance applyContractData(@NonNull final LaborUnionContractConfig laborUnionContractConfig,
                                      @Nullable final User squadLeader,
                                      @NonNull final Attendance attendance,
                                      final boolean isNonWorkingDay)
  {
    final LocalDate date = attendance.getDate();

    final DayOfWeek dayOfWeek = date.getDayOfWeek();

    final boolean isWeekend = (dayOfWeek == DayOfWeek.SATURDAY || dayOfWeek == DayOfWeek.SUNDAY);

    final EDayType dayType = attendance.getDayType();

    final boolean isBankingHoliday = dayType == EDayType.BANKING_HOLIDAY;

    final LocalTime workingBegin;
    final LocalTime workingEnd;
    final Duration breakDuration;
    final Duration workingDuration;
    final Duration contractualWorkingDuration;

    // Non-working days and holidays get no times, but a holiday that is not also a non-working day
    // keeps its weekday's contractual hours. A holiday on a Wednesday gets the normal hours, one
    // on a Friday gets the Friday hours, and any non-working day gets null.
    if (isNonWorkingDay || isBankingHoliday)
    {
      workingBegin = null;
      workingEnd = null;
      workingDuration = null;
      breakDuration = null;

      if (!isNonWorkingDay && Iterables.contains(NORMAL_WEEK_DAY, dayOfWeek))
      {
        contractualWorkingDuration = DurationHelper.zeroToNull(laborUnionContractConfig.getNormalWorkingHoursDuration());
      }
      else if (!isNonWorkingDay && Iterables.contains(FRIDAY_WEEK_DAY, dayOfWeek))
      {
        contractualWorkingDuration = DurationHelper.zeroToNull(laborUnionContractConfig.getFridayWorkingHoursDuration());
      }
      else
      {
        contractualWorkingDuration = null;
      }
    }
    else if (Iterables.contains(NORMAL_WEEK_DAY, dayOfWeek))
    {
      // Each value goes through zeroToNull, and the default day type below checks workingBegin for
      // null, so a begin turned into null yields NONE.
      workingBegin = LocalTimeHelper.zeroToNull(laborUnionContractConfig.getNormalWorkingBegin());
      workingEnd = LocalTimeHelper.zeroToNull(laborUnionContractConfig.getNormalWorkingEnd());
      breakDuration = DurationHelper.zeroToNull(laborUnionContractConfig.getNormalBreakDuration());
      // On working days the work duration starts as the contract's hours, the same value as the
      // contractual duration; it is not derived from begin, end and break here.
      workingDuration = DurationHelper.zeroToNull(laborUnionContractConfig.getNormalWorkingHoursDuration());
      contractualWorkingDuration = DurationHelper.zeroToNull(laborUnionContractConfig.getNormalWorkingHoursDuration());
    }
    else if (Iterables.contains(FRIDAY_WEEK_DAY, dayOfWeek))
    {
      workingBegin = LocalTimeHelper.zeroToNull(laborUnionContractConfig.getFridayWorkingBegin());
      workingEnd = LocalTimeHelper.zeroToNull(laborUnionContractConfig.getFridayWorkingEnd());
      breakDuration = DurationHelper.zeroToNull(laborUnionContractConfig.getFridayBreakDuration());
      workingDuration = DurationHelper.zeroToNull(laborUnionContractConfig.getFridayWorkingHoursDuration());
      contractualWorkingDuration = DurationHelper.zeroToNull(laborUnionContractConfig.getFridayWorkingHoursDuration());
    }
    else
    {
      workingBegin = null;
      workingEnd = null;
      workingDuration = null;
      breakDuration = null;
      contractualWorkingDuration = null;
    }

    attendance.setWorkStart(workingBegin);
    attendance.setWorkEnd(workingEnd);
    attendance.setWorkDuration(workingDuration);
    attendance.setBreakDuration(breakDuration);

    // STANDARD only for a weekday that is neither non-working nor a holiday and has a begin time.
    // For example, a plain Tuesday with a set normal begin gives STANDARD, while a Saturday or a
    // holiday always gives NONE.
    final EAttendanceDayType defaultAttendanceDayType = ((!isNonWorkingDay && !isWeekend && !isBankingHoliday && null != workingBegin)
                                                             ? EAttendanceDayType.STANDARD
                                                             : EAttendanceDayType.NONE);

    attendance.setDefaultEmployeeDayType(defaultAttendanceDayType);
    attendance.setDefaultWorkStart(workingBegin);
    attendance.setDefaultWorkEnd(workingEnd);
    attendance.setDefaultWorkDuration(workingDuration);
    attendance.setDefaultBreakDuration(breakDuration);
    // The default squad leader is recorded on every path, even where the actual squad leader is
    // cleared below.
    attendance.setDefaultSquadLeader(squadLeader);
    // Any bad weather duration from an earlier pass is cleared.
    attendance.setBadWeatherDuration(null);

    attendance.setContractualWorkTimeDuration(contractualWorkingDuration);

    // A null duration counts as zero, so days without times take the else branch. For example, a
    // Sunday's workingDuration is null, becomes ZERO, and the day gets employee day type NONE and
    // no squad leader.
    final Duration safeWorkDuration = MoreObjects.firstNonNull(workingDuration, Duration.ZERO);

    if (!safeWorkDuration.isZero())
    {
      attendance.setEmployeeDayType(defaultAttendanceDayType);
      attendance.setSquadLeader(squadLeader);
    }
    else
    {
      attendance.setEmployeeDayType(EAttendanceDayType.NONE);
      attendance.setSquadLeader(null);
    }

    return attendance;
  }
}
