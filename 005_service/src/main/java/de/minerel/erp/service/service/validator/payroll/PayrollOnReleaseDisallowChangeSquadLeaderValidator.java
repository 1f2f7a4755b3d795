/*
 * Rejects a payroll month update that touches an attendance's squad leader when that leader is
 * flagged by the function from PayrollMonthHelper.usersInReleasedStateFn for the payroll's
 * accounting month. validate first gathers every squad leader added, removed or replaced across
 * the attendance update buckets. It then tests each gathered user with that function and throws
 * one UpdateRejectException naming every flagged user. The handler injected through the
 * constructor supplies the lookup the helper uses.
 */
package de.minerel.erp.service.service.validator.payroll;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import de.minerel.erp.service.helper.PayrollMonthHelper;
import de.minerel.erp.service.helper.UserHelper;
import de.minerel.erp.service.model.exception.request.UpdateRejectException;
import de.minerel.erp.service.model.internal.employee.payroll.AttendanceUpdateBucket;
import de.minerel.erp.service.model.internal.employee.payroll.PayrollMonthUpdateBucket;
import de.minerel.erp.service.model.internal.fieldname.EField;
import de.minerel.erp.service.model.internal.fieldname.FieldNamesFactory;
import de.minerel.erp.service.model.internal.message.EMessageKey;
import de.minerel.erp.service.model.internal.message.Message;
import de.minerel.erp.service.model.jpa.employee.attendance.Attendance;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollMonth;
import de.minerel.erp.service.model.jpa.user.User;
import de.minerel.erp.service.service.handler.PayrollMonthHandler;

import java.time.YearMonth;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.NonNull;

import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

@Service
@Order(3)
public class PayrollOnReleaseDisallowChangeSquadLeaderValidator
        extends PayrollBeforeMergeValidator
{
    /**
     * Joins display names with commas and drops a null name instead of printing it.
     */
    private static final Joiner USER_FULL_NAME_JOINER = Joiner.on(',')
                                                              .skipNulls();
    private final PayrollMonthHandler payrollMonthHandler;

    @Override
    public boolean validate(@NonNull final PayrollMonthUpdateBucket updateBucket)
    {
        PayrollMonth payrollMonth = updateBucket.getPayrollMonth();
        // Only year and month are kept, so any day within one month leads to the same check.
        YearMonth accountingMonth = YearMonth.from(payrollMonth.getAccountingMonth());

        Iterable<AttendanceUpdateBucket> attendanceUpdateBuckets = updateBucket.getAttendanceUpdateBuckets();

        ImmutableSet.Builder<User> usersToValidateBuilder = ImmutableSet.builder();

        attendanceUpdateBuckets.forEach(
                (AttendanceUpdateBucket bucket) -> {

                    Attendance attendance = bucket.getAttendance();
                    User squadLeaderExisting = attendance.getSquadLeader();
                    User squadLeaderNew = bucket.getSquadLeader();

                    // Stored leader ids 7 and new 9 add both users, since either side being
                    // flagged blocks the change; 7 and 7 add nothing; a leader only removed or
                    // only newly assigned is added alone. Objects.equals makes two null ids count
                    // as the same person.
                    if (null != squadLeaderExisting && null != squadLeaderNew) {
                        boolean personChanged = !Objects.equals(squadLeaderExisting.getId(),
                                                                squadLeaderNew.getId());
                        if (personChanged) {
                            usersToValidateBuilder.add(squadLeaderExisting, squadLeaderNew);
                        }
                    }
                    else if (null != squadLeaderExisting) {
                        usersToValidateBuilder.add(squadLeaderExisting);
                    }
                    else if (null != squadLeaderNew) {
                        usersToValidateBuilder.add(squadLeaderNew);
                    }

                }
        );

        // The builder drops repeated users by equality, so a leader named in several buckets is
        // tested once.
        ImmutableSet<User> usersToValidate = usersToValidateBuilder.build();

        // Built once for the whole set; the handler's method reference is the lookup the helper is
        // given for this month and these users.
        Function<User, Boolean> userBooleanFunction
                = PayrollMonthHelper.usersInReleasedStateFn(
                accountingMonth,
                usersToValidate,
                payrollMonthHandler::releasedPayrollMonthsByUsersAndAccountingMonth);

        Set<User> usersAlreadyReleased = Sets.newHashSet();

        // Every user is tested before throwing, so one rejection lists all flagged users rather
        // than only the first.
        for (User user : usersToValidate) {

            if (userBooleanFunction.apply(user)) {
                usersAlreadyReleased.add(user);
            }
        }

        if (!Iterables.isEmpty(usersAlreadyReleased)) {

            // Collected into a set, so two users rendering to the same text appear once.
            Set<String> userFullNames = usersAlreadyReleased.stream()
                                                            .filter(Objects::nonNull)
                                                            .map(UserHelper::asString)
                                                            .collect(Collectors.toSet());

            String usersJoined = USER_FULL_NAME_JOINER.join(userFullNames);
            // Points the rejection at the attendance squad leader field; the joined names serve as
            // the rejected value and in the text, and the message key gets the name set wrapped as
            // its single argument.
            throw new UpdateRejectException(
                    FieldNamesFactory.simpleFieldName(EField.PAYROLL_MONTH__ATTENDANCE__SQUAD_LEADER),
                    usersJoined,
                    String.format("Payroll Month cannot be updated, you assign/change an Employee being a Squad Leader, which already has released: %s",
                                  usersJoined),
                    Message.of(EMessageKey.RULE_PAYROLL_MONTH_UPDATE__ATTENDANCE__SQUAD_LEADER_IN_RELEASED_STATE,
                               ImmutableList.of(userFullNames)));

        }

        // Reached only when no user was flagged; this method never returns false.
        return true;
    }

    public PayrollOnReleaseDisallowChangeSquadLeaderValidator(final PayrollMonthHandler payrollMonthHandler)
    {
        this.payrollMonthHandler = payrollMonthHandler;
    }
}
