package de.minerel.erp.service.service.validator.payroll;

import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import de.lanneria.common.helper.IterableHelper;
import de.minerel.erp.common.request.employee.payroll.PayrollItemUpdateItem;
import de.minerel.erp.service.helper.PayrollMonthHelper;
import de.minerel.erp.service.helper.UserHelper;
import de.minerel.erp.service.model.exception.request.UpdateRejectException;
import de.minerel.erp.service.model.internal.employee.payroll.PayrollMonthItemUpdateBucket;
import de.minerel.erp.service.model.internal.employee.payroll.PayrollMonthUpdateBucket;
import de.minerel.erp.service.model.internal.fieldname.EField;
import de.minerel.erp.service.model.internal.fieldname.FieldNamesFactory;
import de.minerel.erp.service.model.internal.message.EMessageKey;
import de.minerel.erp.service.model.internal.message.Message;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollMonth;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollMonthItem;
import de.minerel.erp.service.model.jpa.user.User;
import de.minerel.erp.service.service.handler.PayrollMonthHandler;

import java.math.BigDecimal;
import java.time.YearMonth;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.NonNull;

import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

/**
 * Validator, that checks, if an operation (changing recipient or amount) on incentive wages is
 * allowed against the users' payroll monthes state in the "accounting month".
 *
 * This method forbids to update incentive wages, which are assigned to employees that already have their
 * payroll monthes released.
 *
 */
@Service
@Order(2)
public class PayrollOnReleaseDisallowChangeIncentiveValidator extends PayrollBeforeMergeValidator {

    /**
     * Rejects incentive wage changes that touch an employee whose payroll month for the accounting
     * month is already released.
     */
    private static final Joiner USER_FULL_NAME_JOINER = Joiner.on( ',' ).skipNulls();

    private final PayrollMonthHandler payrollMonthHandler;

    @Override
    public boolean validate(@NonNull final PayrollMonthUpdateBucket updateBucket) {

        // some checks:
        // - is someone assigned, who is already released?
        // - was the assigned money changed, and is this person already released?

        final PayrollMonth payrollMonth = updateBucket.getPayrollMonth();
        // Release is checked per month, so the accounting month is narrowed to year and month.
        final YearMonth accountingMonth = YearMonth.from(payrollMonth.getAccountingMonth());
        final Iterable<PayrollMonthItemUpdateBucket> incentivePayrollItemsBucket = updateBucket.getIncentivePayrollItemsBuckets();

        // all user accounts, which need a validation:
        final ImmutableSet.Builder<User> usersToValidateBuilder = ImmutableSet.builder();

        // for each item in the update bucket, ensure that recipient is not in released state for a payroll month:
        incentivePayrollItemsBucket.forEach(bucket -> {

            final PayrollItemUpdateItem payrollItemUpdateItem = bucket.getPayrollItemUpdateItem();
            final User recipientNew = bucket.getRecipient();
            // A missing value counts as zero on both sides, so moving between null and zero is not
            // treated as a change.
            final BigDecimal valueNew = MoreObjects.firstNonNull(payrollItemUpdateItem.getValue(), BigDecimal.ZERO);

            // get the target operation:
            final PayrollMonthItem payrollMonthItem = bucket.getPayrollMonthItem();

            // An existing item changes only if its recipient or its value changes; an unchanged
            // item adds no user.
            if(null != payrollMonthItem) {

                // operation on a possibly existing people:
                final User recipientExisting = payrollMonthItem.getRecipient();
                // On a recipient change both the old and the new person are checked, since wage is
                // taken from one and given to the other.
                final boolean changePerson = !Objects.equals(recipientExisting, recipientNew);
                if(changePerson) {

                    // must check both, the person existing and this one:
                    Stream.of(recipientExisting, recipientNew).filter(Objects::nonNull).forEach(usersToValidateBuilder::add);

                }

                final BigDecimal valueExisting = MoreObjects.firstNonNull(payrollMonthItem.getValue(), BigDecimal.ZERO);
                // compareTo ignores scale, so 5.0 and 5.00 count as equal and no change is
                // recorded.
                final boolean changeValue = valueExisting.compareTo(valueNew) != 0;
                if(changeValue) {

                    // value changes - must add the person, but this is within the other case (if block),
                    // but this will also be valid, if the person does not
                    // change:
                    if(null != recipientExisting) {
                        usersToValidateBuilder.add(recipientExisting);
                    }

                }

            }
            else {

                // a new assignment:
                if(null != recipientNew) {
                    usersToValidateBuilder.add(recipientNew);
                }

            }

        });

        // Existing items missing from the buckets are treated as removed. The check depends on the
        // bucket holding the same item instances or equal items.
        final Set<PayrollMonthItem> payrollMonthItemsExisting = ImmutableSet.copyOf(payrollMonth.getPayrollMonthItems());
        final Set<PayrollMonthItem> payrollMonthItemsInBuckets = IterableHelper.stream(incentivePayrollItemsBucket)
                .map(PayrollMonthItemUpdateBucket::getPayrollMonthItem)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());

        // now find out, which items will be removed - they do not appear in the payroll item buckets:
        final Set<PayrollMonthItem> payrollMonthItemsRemoved = Sets.difference(payrollMonthItemsExisting, payrollMonthItemsInBuckets);
        // Removing an item also changes the recipient's wage, so that recipient must not be
        // released either. Items without a recipient are ignored.
        payrollMonthItemsRemoved.stream()
                .map(PayrollMonthItem::getRecipient)
                .filter(Objects::nonNull)
                .forEach(usersToValidateBuilder::add);

        // The set builder removes duplicate users, so each user is checked once.
        final ImmutableSet<User> usersToValidate = usersToValidateBuilder.build();

        // Released state is looked up once for all users to validate, and the returned function
        // answers for each user.
        final Function<User, Boolean> userBooleanFunction = PayrollMonthHelper.usersInReleasedStateFn(accountingMonth, usersToValidate, payrollMonthHandler::releasedPayrollMonthsByUsersAndAccountingMonth);

        final Set<User> usersAlreadyReleased = Sets.newHashSet();
        for (final User user : usersToValidate) {

            if (userBooleanFunction.apply(user)) {
                usersAlreadyReleased.add(user);
            }

        }

        // error, if users exist, who are in released state:
        if(!Iterables.isEmpty(usersAlreadyReleased)) {

            // Names are collected into a set with no fixed order, so the order in the message can
            // vary between calls.
            final Set<String> userFullNames = usersAlreadyReleased.stream()
                    .filter(Objects::nonNull)
                    .map(UserHelper::asString)
                    .collect(Collectors.toSet());
            final String usersJoined = USER_FULL_NAME_JOINER.join( userFullNames );

            // The message argument is the set of names, not the joined text used in the field
            // value and the message.
            throw new UpdateRejectException(
                    FieldNamesFactory.simpleFieldName(EField.PAYROLL_MONTH_ITEM__RECIPIENT),
                    usersJoined,
                    String.format("Payroll Month cannot be updated, you assign/change incentive wage on (an) Employee(s), which already have released: %s",
                            usersJoined),
                    Message.of(EMessageKey.RULE_PAYROLL_MONTH_UPDATE__INCENTIVE_WAGE__RECIPIENT_IN_RELEASED_STATE,
                            ImmutableList.of(
                                    userFullNames
                            ))
            );

        }

        // Reached only when no affected user has a released payroll month.
        return true;

    }

    /**
     * The handler provides the released payroll month lookup used to build the per-user check.
     */
    public PayrollOnReleaseDisallowChangeIncentiveValidator(final PayrollMonthHandler payrollMonthHandler) {
        this.payrollMonthHandler = payrollMonthHandler;
    }

}
