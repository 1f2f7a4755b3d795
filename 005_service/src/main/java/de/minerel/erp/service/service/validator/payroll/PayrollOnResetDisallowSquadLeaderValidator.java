/*
 * Blocks resetting a payroll month when any squad leader on its stored attendances is flagged by
 * the function from PayrollMonthHelper.usersInReleasedStateFn for the month's accounting period.
 * validate gathers the distinct squad leaders and tests each one with that function. It throws one
 * UpdateRejectException naming all flagged leaders, or returns true. The handler injected through
 * the constructor supplies the lookup the helper uses.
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
import de.minerel.erp.service.model.internal.employee.payroll.PayrollMonthResetBucket;
import de.minerel.erp.service.model.internal.fieldname.EField;
import de.minerel.erp.service.model.internal.fieldname.FieldNamesFactory;
import de.minerel.erp.service.model.internal.message.EMessageKey;
import de.minerel.erp.service.model.internal.message.Message;
import de.minerel.erp.service.model.jpa.employee.attendance.Attendance;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollMonth;
import de.minerel.erp.service.model.jpa.user.User;
import de.minerel.erp.service.service.handler.PayrollMonthHandler;

import java.time.YearMonth;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.NonNull;

import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

@Service
@Order(3)
public class PayrollOnResetDisallowSquadLeaderValidator
        extends PayrollBeforeResetValidator
{
    private static final Joiner USER_FULL_NAME_JOINER = Joiner.on(',')
                                                              .skipNulls();
    private final PayrollMonthHandler payrollMonthHandler;

    @Override
    public boolean validate(@NonNull final PayrollMonthResetBucket resetBucket)
    {
        PayrollMonth payrollMonth = resetBucket.getPayrollMonth();
        YearMonth accountingMonth = YearMonth.from(payrollMonth.getAccountingMonth());

        // The attendances already stored on the month are read, so every current squad leader is
        // checked, not only changed ones.
        List<Attendance> attendances = payrollMonth.getAttendances();

        ImmutableSet.Builder<User> usersToValidateBuilder = ImmutableSet.builder();

        attendances.forEach(
                (Attendance attendance) -> {

                    User squadLeaderExisting = attendance.getSquadLeader();

                    // Attendances without a squad leader add nothing; if none has one, the set is
                    // empty, no user is tested and the reset passes.
                    if (null != squadLeaderExisting) {
                        usersToValidateBuilder.add(squadLeaderExisting);
                    }

                }
        );

        // A leader of several attendances appears once here, since the builder drops repeats by
        // equality.
        ImmutableSet<User> usersToValidate = usersToValidateBuilder.build();

        // Created once for the whole leader set, with the handler's method reference as the lookup
        // the helper is given.
        Function<User, Boolean> userBooleanFunction
                = PayrollMonthHelper.usersInReleasedStateFn(
                accountingMonth,
                usersToValidate,
                payrollMonthHandler::releasedPayrollMonthsByUsersAndAccountingMonth);

        Set<User> usersAlreadyReleased = Sets.newHashSet();

        // Each leader is tested before failing, so the rejection lists all flagged leaders
        // together.
        for (User user : usersToValidate) {

            if (userBooleanFunction.apply(user)) {
                usersAlreadyReleased.add(user);
            }
        }

        if (!Iterables.isEmpty(usersAlreadyReleased)) {

            // Names go into a set, so identical renderings appear once, and the joiner skips null
            // names.
            Set<String> userFullNames = usersAlreadyReleased.stream()
                                                            .filter(Objects::nonNull)
                                                            .map(UserHelper::asString)
                                                            .collect(Collectors.toSet());

            String usersJoined = USER_FULL_NAME_JOINER.join(userFullNames);
            // Points the rejection at the attendance squad leader field; the joined names are the
            // rejected value and part of the text, and the key gets the name set as its single
            // argument.
            throw new UpdateRejectException(
                    FieldNamesFactory.simpleFieldName(EField.PAYROLL_MONTH__ATTENDANCE__SQUAD_LEADER),
                    usersJoined,
                    String.format("Payroll Month cannot be reset, it contains an Employee being a Squad Leader, which already has released: %s",
                                  usersJoined),
                    Message.of(EMessageKey.RULE_PAYROLL_MONTH_RESET__ATTENDANCE__SQUAD_LEADER_IN_RELEASED_STATE,
                               ImmutableList.of(userFullNames)));

        }

        // Reached only when no leader was flagged.
        return true;
    }

    public PayrollOnResetDisallowSquadLeaderValidator(final PayrollMonthHandler payrollMonthHandler)
    {
        this.payrollMonthHandler = payrollMonthHandler;
    }
}
