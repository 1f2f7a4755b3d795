/*
 * Spring Data JPA repository for Attendance that combines derived finder queries with JPQL
 * queries. The JPQL queries inner-join each attendance to its payroll month and to that month's
 * user, so attendances without a payroll month never appear in them. Two of them return the
 * IAggregatedAttendanceUser projection, filled from the attendanceId, userId, origin and
 * lastOrigin aliases.
 */
package de.minerel.erp.service.repository;

import de.minerel.erp.service.model.internal.payroll.IAggregatedAttendanceUser;
import de.minerel.erp.service.model.jpa.employee.attendance.Attendance;
import de.minerel.erp.service.model.jpa.employee.attendance.EAttendanceDayType;
import de.minerel.erp.service.model.jpa.user.User;

import java.time.Duration;
import java.time.LocalDate;
import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface AttendanceRepository extends JpaRepository<Attendance, Long> {

    @Nonnull
    Optional<Attendance> findByReferenceId(@NonNull final String referenceId);

    /**
     * Derived query: the day type equals the argument, the date lies between start and end with
     * both ends included, and a payroll month is set.
     */
    @Nonnull
    Iterable<Attendance> findByEmployeeDayTypeAndDateBetweenAndPayrollMonthIsNotNull(@NonNull final EAttendanceDayType employeeDayType,
                                                                                     @NonNull final LocalDate          start,
                                                                                     @NonNull final LocalDate          end);

    @Query("SELECT a FROM " +
            "   Attendance a " +
            "   JOIN a.payrollMonth pm " +
            "   JOIN pm.user u " +
            "WHERE " +
            "   a.date between :referenceStart AND :referenceEnd AND " +
            "   a.squadLeader = :squadLeader AND " +
            "   ( " +
            "  a.employeeDayType = 'STANDARD' OR " +
            "( a.employeeDayType = 'BAD_WEATHER' AND " +
            "a.workDuration >= :badWeatherWorkTimeMin " +
            ") " +
            "   ) ")
    @Nonnull
    Iterable<Attendance> findByDateBetweenAndSquadLeader(@Param("referenceStart") @NonNull final LocalDate referenceStart,
                                                         @Param("referenceEnd") @NonNull final LocalDate referenceEnd,
                                                         @Param("squadLeader") @NonNull final User squadLeader,
                                                         @Param("badWeatherWorkTimeMin") @NonNull final Duration badWeatherWorkTimeMin);

    /**
     * Selects attendances of the given users in the given accounting month whose payroll month
     * state is RELEASED.
     */
    @Query("SELECT " +
            "  a.id as attendanceId, " +
            "u.id as userId, " +
            "a.origin as origin, " +
            "a.lastOrigin as lastOrigin " +
            "FROM " +
            "   Attendance a " +
            "   JOIN a.payrollMonth pm " +
            "   JOIN pm.user u " +
            "WHERE " +
            "   pm.accountingMonth = :accountingMonth AND " +
            "   u.id in :relevantUserIds AND " +
            "   pm.payrollMonthState = 'RELEASED' ")
    @Nonnull
    Iterable<IAggregatedAttendanceUser> releaseAttendances(@Param("accountingMonth") @NonNull final LocalDate accountingMonth,
                                                           @Param("relevantUserIds") @NonNull final Iterable<Long> relevantUserIds);

    /**
     * Keeps attendances of the given users on the reference date whose day type is in the given
     * set or whose lastOrigin differs from BAD_WEATHER; in SQL a null lastOrigin fails the <>
     * test, so such rows need a matching day type.
     */
    @Query("SELECT " +
            "  a.id as attendanceId, " +
            "u.id as userId, " +
            "a.origin as origin, " +
            "a.lastOrigin as lastOrigin " +
            "FROM " +
            "   Attendance a " +
            "   JOIN a.payrollMonth pm " +
            "   JOIN pm.user u " +
            "WHERE " +
            "   u.id in :relevantUserIds AND " +
            "   a.date = :referenceDate AND " +
            "   ( " +
            "      a.employeeDayType in :attendanceDayTypes OR " +
            "      a.lastOrigin <> 'BAD_WEATHER' " +
            "   )")
    @Nonnull
    Iterable<IAggregatedAttendanceUser> alreadyOfTypeOrPayrollMonthEdited(@Param("referenceDate") @NonNull final LocalDate referenceDate,
                                                                          @Param("relevantUserIds") @NonNull final Iterable<Long> relevantUserIds,
                                                                          @Param("attendanceDayTypes") @NonNull final Iterable<EAttendanceDayType> attendanceDayTypes);

}
