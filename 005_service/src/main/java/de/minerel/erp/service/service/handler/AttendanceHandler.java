/*
 * Looks up attendance records for payroll work: by reference id, by day type within a date range,
 * per squad leader for one accounting month, and as aggregated per-user rows. Most methods reshape
 * their arguments into what the repository queries take, such as range endpoints, month boundaries
 * or a set of day types, and then delegate. The update and delete hooks are pass-throughs, so the
 * inherited base flow runs unchanged.
 */
package de.minerel.erp.service.service.handler;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;

import de.minerel.erp.service.model.exception.response.ResourceNotFoundException;
import de.minerel.erp.service.model.internal.fieldname.EField;
import de.minerel.erp.service.model.internal.fieldname.FieldNamesFactory;
import de.minerel.erp.service.model.internal.payroll.IAggregatedAttendanceUser;
import de.minerel.erp.service.model.jpa.employee.attendance.Attendance;
import de.minerel.erp.service.model.jpa.employee.attendance.EAttendanceDayType;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollMonth;
import de.minerel.erp.service.model.jpa.user.User;
import de.minerel.erp.service.repository.AttendanceRepository;

import java.time.Duration;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.temporal.ChronoUnit;
import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AttendanceHandler extends BaseHandler<Attendance> {

    private final AttendanceRepository repository;

    @Autowired
    public AttendanceHandler(
            final StandardPersistenceHelper standardPersistenceHelper,
            final AttendanceRepository repository
    ) {
        super(standardPersistenceHelper, repository);
        this.repository = repository;
    }

    @Override
    protected Class<Attendance> clazz() {
        return Attendance.class;
    }

    @Nonnull
    @Override
    protected Attendance beforeUpdate(@NonNull final Attendance item) {
        return item;
    }

    @Nonnull
    @Override
    protected Attendance beforeDelete(@NonNull final Attendance item) {
        return item;
    }

    @Nonnull
    @Override
    protected Attendance afterUpdate(@NonNull final Attendance item) {
        return item;
    }

    @Nonnull
    @Override
    protected Attendance afterDelete(@NonNull final Attendance item) {
        return item;
    }

    /**
     * Builds on byReferenceIdNotFailing. An empty result becomes a ResourceNotFoundException
     * naming the simple class name, the reference-id field and the requested value.
     */
    @Nonnull
    public Attendance byReferenceIdFailing(@NonNull final String referenceId) {

        final Optional<Attendance> byId = byReferenceIdNotFailing(referenceId);

        if (byId.isEmpty()) {
            throw ResourceNotFoundException.of(
                    Attendance.class.getSimpleName(),
                    FieldNamesFactory.simpleFieldName(EField.REFERENCE_ID),
                    referenceId
            );
        }

        return byId.get();
    }

    @Nonnull
    public Optional<Attendance> byReferenceIdNotFailing(@NonNull final String referenceId) {
        return repository.findByReferenceId(referenceId);
    }

    /**
     * Only the range's two endpoints reach the query, so whether the Range is open or closed at
     * either end is not passed on. A Range without both bounds makes lowerEndpoint or
     * upperEndpoint throw IllegalStateException. As the repository method's name states, only
     * attendances with a payroll month are matched.
     */
    @Nonnull
    public Iterable<Attendance> findByTypeAndDateIsBetween(
            @NonNull final EAttendanceDayType attendanceDayType,
            @NonNull final Range<LocalDate> dateRange
    ) {
        return repository.findByEmployeeDayTypeAndDateBetweenAndPayrollMonthIsNotNull(attendanceDayType, dateRange.lowerEndpoint(), dateRange.upperEndpoint());
    }

    /**
     * Queries the whole calendar month that contains the payroll month's accounting month,
     * restricted to that payroll month's user.
     */
    @Nonnull
    public Iterable<Attendance> findSquadLeaderAttendances(@NonNull final PayrollMonth payrollMonth) {

        final User user = payrollMonth.getUser();

        // YearMonth.from drops the day, so an accounting month on any day of a 30-day month gives
        // a start on day 1 and an end on day 30. atEndOfMonth also yields day 29 for a leap-year
        // February.
        final YearMonth accountingMonth = YearMonth.from(payrollMonth.getAccountingMonth());
        final LocalDate accountingMonthStart = accountingMonth.atDay(1);
        final LocalDate accountingMonthEnd = accountingMonth.atEndOfMonth();

        // The one-minute Duration is a fixed argument to the repository query and does not depend
        // on the payroll month.
        return repository
                .findByDateBetweenAndSquadLeader(accountingMonthStart, accountingMonthEnd, user, Duration.of(1, ChronoUnit.MINUTES));
    }

    @Nonnull
    public Iterable<IAggregatedAttendanceUser> releasedPayrollMonthAttendances(
            @NonNull final LocalDate accountingMonth,
            @NonNull final Iterable<Long> relevantUserIds
    ) {
        return repository.releaseAttendances(accountingMonth, relevantUserIds);
    }

    /**
     * Copying the day types into an ImmutableSet drops duplicates. It also throws
     * NullPointerException on a null element before the query runs.
     */
    @Nonnull
    public Iterable<IAggregatedAttendanceUser> alreadyOfTypeOrPayrollMonthEdited(
            @NonNull final LocalDate referenceDate,
            @NonNull final Iterable<Long> relevantUserIds,
            @NonNull final Iterable<EAttendanceDayType> attendanceDayTypes
    ) {
        return repository.alreadyOfTypeOrPayrollMonthEdited(referenceDate, relevantUserIds, ImmutableSet.copyOf(attendanceDayTypes));
    }

}
