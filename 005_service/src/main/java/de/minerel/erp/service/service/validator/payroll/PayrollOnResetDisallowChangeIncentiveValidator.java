/*
 * Blocks resetting a payroll month when an incentive item stored on it has a recipient flagged by
 * the function from PayrollMonthHelper.usersInReleasedStateFn for the month's accounting period.
 * validate reads the month's own items, keeps those matching EPayrollItemClazz.INCENTIVE_PREDICATE
 * and gathers their recipients. It tests each recipient with that function and throws one
 * UpdateRejectException listing all flagged recipients; otherwise it returns true. The handler
 * injected through the constructor supplies the lookup the helper uses.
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
import de.minerel.erp.service.model.jpa.employee.payroll.EPayrollItemClazz;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollMonth;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollMonthItem;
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
@Order(2)
public class PayrollOnResetDisallowChangeIncentiveValidator
        extends PayrollBeforeResetValidator
{
    private static final Joiner USER_FULL_NAME_JOINER = Joiner.on(',')
                                                              .skipNulls();
    private final PayrollMonthHandler payrollMonthHandler;

    @Override
    public boolean validate(@NonNull final PayrollMonthResetBucket resetBucket)
    {
        PayrollMonth payrollMonth = resetBucket.getPayrollMonth();

        // Only year and month matter; the day of the accounting date is dropped.
        YearMonth accountingMonth = YearMonth.from(payrollMonth.getAccountingMonth());

        List<PayrollMonthItem> payrollMonthItems = payrollMonth.getPayrollMonthItems();

        // Other item kinds on the month play no part in this rule.
        List<PayrollMonthItem> incentivePayrollMonthItems = payrollMonthItems.stream()
                                                                             .filter(EPayrollItemClazz.INCENTIVE_PREDICATE)
                                                                             .collect(ImmutableList.toImmutableList());

        ImmutableSet.Builder<User> usersToValidateBuilder = ImmutableSet.builder();

        incentivePayrollMonthItems.forEach(
                payrollMonthItem -> {
                    // Null items and items without a recipient are skipped; a month with no
                    // incentive recipients gives an empty set, the loop below never runs and the
                    // reset passes.
                    if (null != payrollMonthItem) {
                        User recipientExisting = payrollMonthItem.getRecipient();
                        if (null != recipientExisting) {
                            usersToValidateBuilder.add(recipientExisting);
                        }
                    }
                }
        );

        // Repeated recipients collapse by equality, so a user receiving several incentive items is
        // tested once.
        ImmutableSet<User> usersToValidate = usersToValidateBuilder.build();

        // Built once for the whole recipient set, with the handler's method reference as the
        // lookup the helper is given.
        Function<User, Boolean> userBooleanFunction
                = PayrollMonthHelper.usersInReleasedStateFn(
                accountingMonth,
                usersToValidate,
                payrollMonthHandler::releasedPayrollMonthsByUsersAndAccountingMonth);

        Set<User> usersAlreadyReleased = Sets.newHashSet();

        // All recipients are tested before failing, so the message names every flagged one.
        for (User user : usersToValidate) {

            if (userBooleanFunction.apply(user)) {
                usersAlreadyReleased.add(user);
            }
        }

        if (!Iterables.isEmpty(usersAlreadyReleased)) {

            // A set, so recipients rendering to the same text appear once; the joiner then drops
            // null names.
            Set<String> userFullNames = usersAlreadyReleased.stream()
                                                            .filter(Objects::nonNull)
                                                            .map(UserHelper::asString)
                                                            .collect(Collectors.toSet());

            String usersJoined = USER_FULL_NAME_JOINER.join(userFullNames);
            // Points the rejection at the item recipient field; the joined names are both the
            // rejected value and part of the text, and the message key gets the name set wrapped
            // as its single argument.
            throw new UpdateRejectException(
                    FieldNamesFactory.simpleFieldName(EField.PAYROLL_MONTH_ITEM__RECIPIENT),
                    usersJoined,
                    String.format("Payroll Month cannot be reset, there is an assigned incentive wage on (an) Employee(s), which already have released: %s",
                                  usersJoined),
                    Message.of(EMessageKey.RULE_PAYROLL_MONTH_RESET__INCENTIVE_WAGE__RECIPIENT_IN_RELEASED_STATE,
                               ImmutableList.of(userFullNames)));

        }

        // Reached only when no recipient was flagged; false is never returned.
        return true;
    }

    public PayrollOnResetDisallowChangeIncentiveValidator(final PayrollMonthHandler payrollMonthHandler)
    {
        this.payrollMonthHandler = payrollMonthHandler;
    }
}
