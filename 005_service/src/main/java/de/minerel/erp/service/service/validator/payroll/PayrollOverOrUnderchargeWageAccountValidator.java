/*
 * Rejects a payroll month update when its wage-account items would push the linked wage account
 * below zero, or push a deposit above the account's limit. It compares the month's stored
 * WAGE_ACCOUNT items with the incoming update buckets. Stored items whose ids are missing from the
 * update count as removed, stored values of updated items give the before sum, and the requested
 * values give the after sum. The net change is added to the balance and checked, and the method
 * either returns true or throws UpdateRejectException.
 */
package de.minerel.erp.service.service.validator.payroll;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.Streams;

import de.minerel.erp.common.request.employee.payroll.PayrollItemModificationItem;
import de.minerel.erp.service.model.exception.request.UpdateRejectException;
import de.minerel.erp.service.model.internal.employee.payroll.PayrollMonthItemUpdateBucket;
import de.minerel.erp.service.model.internal.employee.payroll.PayrollMonthUpdateBucket;
import de.minerel.erp.service.model.internal.fieldname.EField;
import de.minerel.erp.service.model.internal.message.EMessageKey;
import de.minerel.erp.service.model.jpa.employee.payroll.EPayrollItemClazz;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollMonth;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollMonthItem;
import de.minerel.erp.service.model.jpa.employee.payroll.WageAccount;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.NonNull;

import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

import static de.minerel.erp.service.model.internal.fieldname.FieldNamesFactory.simpleFieldName;
import static de.minerel.erp.service.model.internal.message.Message.of;
import static java.lang.String.format;

@Service
@Order(4)
public class PayrollOverOrUnderchargeWageAccountValidator extends PayrollBeforeMergeValidator
{

    @Override
    public boolean validate(@NonNull final PayrollMonthUpdateBucket updateBucket)
    {
        PayrollMonth payrollMonth = updateBucket.getPayrollMonth();
        Iterable<PayrollMonthItemUpdateBucket> wageAccountItemsUpdateBuckets = updateBucket.getWageAccountItemsUpdateBuckets();

        // A month with no item list is read as having no items, so nothing can count as removed.
        List<PayrollMonthItem> payrollMonthItems =
                MoreObjects.firstNonNull(payrollMonth.getPayrollMonthItems(), ImmutableList.of());

        ImmutableList<PayrollMonthItem> existingWageAccountItems =
                payrollMonthItems.stream()
                                 .filter(item -> item.getPayrollItemClazz() == EPayrollItemClazz.WAGE_ACCOUNT)
                                 .collect(ImmutableList.toImmutableList());

        // Each stored item id maps to its value, with a missing value read as zero, so the removed
        // sum below never meets null from this map.
        Map<Long, BigDecimal> existing = Maps.newHashMap();
        for (PayrollMonthItem payrollMonthItem : existingWageAccountItems)
        {
            existing.put(payrollMonthItem.getId(),
                         MoreObjects.firstNonNull(payrollMonthItem.getValue(), BigDecimal.ZERO));
        }
        Set<Long> existingIDs = existing.keySet();
        // Update items without an id are new items, and they are dropped so they can never match a
        // stored id.
        Set<Long> updateIDs =
                Streams.stream(wageAccountItemsUpdateBuckets)
                       .map(PayrollMonthItemUpdateBucket::getPayrollItemUpdateItem)
                       .map(PayrollItemModificationItem::getId)
                       .filter(Objects::nonNull)
                       .collect(ImmutableSet.toImmutableSet());

        // existingIDs is a live view of the map's keys and Sets.difference is a view over it, so
        // the result is copied before the loop removes map entries; iterating the view while the
        // map changes would break the iteration.
        Set<Long> idsNotPresentAnymore = ImmutableSet.copyOf(Sets.difference(existingIDs,
                                                                             updateIDs));
        List<BigDecimal> valuesToBeReCharged = Lists.newArrayList();
        for (Long l : idsNotPresentAnymore)
        {
            valuesToBeReCharged.add(existing.get(l));
            existing.remove(l);
        }
        // The removed items are summed and negated, so subtracting this below adds them back into
        // the change; for example, removed items of 20 and 5 give -25.
        BigDecimal removedValues = valuesToBeReCharged.stream().reduce(BigDecimal.ZERO, BigDecimal::add).negate();

        // Before values come only from buckets that carry a stored item, so buckets for new items
        // add nothing here.
        ImmutableList<BigDecimal> previousValues =
                Streams.stream(wageAccountItemsUpdateBuckets)
                       .map(PayrollMonthItemUpdateBucket::getPayrollMonthItem)
                       .filter(Objects::nonNull)
                       .map(PayrollMonthItem::getValue)
                       .collect(ImmutableList.toImmutableList());
        BigDecimal previousValue = previousValues.stream().reduce(BigDecimal.ZERO, BigDecimal::add);

        // After values are the requested values of every bucket, new items included.
        ImmutableList<BigDecimal> postValues =
                Streams.stream(wageAccountItemsUpdateBuckets)
                       .map(PayrollMonthItemUpdateBucket::getPayrollItemUpdateItem)
                       .map(PayrollItemModificationItem::getValue)
                       .collect(ImmutableList.toImmutableList());

        BigDecimal postValue = postValues.stream().reduce(BigDecimal.ZERO, BigDecimal::add);

        WageAccount wageAccount = updateBucket.getWageAccount();
        // A missing limit counts as zero, so any deposit that leaves a positive balance is then
        // rejected.
        BigDecimal limit = MoreObjects
                .firstNonNull(wageAccount.getLimit(), BigDecimal.ZERO)
                .setScale(2, RoundingMode.HALF_UP);
        BigDecimal balance = MoreObjects
                .firstNonNull(wageAccount.getBalance(), BigDecimal.ZERO);

        // change = before - after + removed, at two decimals; a positive change is a deposit and a
        // negative one a payout. Example: balance 100, stored id1=30 and id2=20, the update sets
        // id1 to 50, drops id2 and adds a new 10. That gives before 30, after 60, removed -20,
        // change 30-60+20 = -10 and new balance 90.
        BigDecimal change = previousValue
                .subtract(postValue)
                .subtract(removedValues)
                .setScale(2, RoundingMode.HALF_UP);

        BigDecimal newBalance = balance
                .add(change)
                .setScale(2, RoundingMode.HALF_UP);

        // With a zero change neither check runs, so a balance already out of range is not rejected
        // by an update that leaves the sums equal.
        boolean isChanged = change.compareTo(BigDecimal.ZERO) != 0;
        // false = payout / true = deposit
        boolean isDeposit = change.compareTo(BigDecimal.ZERO) > 0;

        if (isChanged)
        {
            // A payout larger than the balance is rejected; for example, balance 5 and change -10
            // give -5, and the message reports the change and the old balance.
            if (newBalance.compareTo(BigDecimal.ZERO) < 0)
            {
                throw new UpdateRejectException(simpleFieldName(EField.PAYROLL_MONTH_ITEM__WAGE_ACCOUNT__VALUE),
                                                "",
                                                format("Rule Validation Error: Payroll Month cannot be updated, the " +
                                                               "payout: %s exceeds available amount: %s",
                                                       change,
                                                       balance),
                                                of(EMessageKey.RULE_PAYROLL_MONTH__WAGE_ACCOUNT__BELOW_ZERO,
                                                   ImmutableList.of(change, balance)));
            }
            // Only deposits are held to the limit, so a payout from a balance already above the
            // limit still passes. Example: limit 100, balance 95 and change +10 give 105, which is
            // rejected.
            if (newBalance.compareTo(limit) > 0 && isDeposit)
            {
                throw new UpdateRejectException(simpleFieldName(EField.PAYROLL_MONTH_ITEM__WAGE_ACCOUNT__VALUE),
                                                "",
                                                format("Rule Validation Error: Payroll Month cannot be updated, the " +
                                                               "isDeposit: %s exceeds accepted limit: %s current " +
                                                               "balance: %s",
                                                       change,
                                                       limit,
                                                       balance),
                                                of(EMessageKey.RULE_PAYROLL_MONTH__WAGE_ACCOUNT__ABOVE_LIMIT,
                                                   ImmutableList.of(change, limit, balance)));
            }
        }

        return true;
    }

}
