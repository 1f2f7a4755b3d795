/*
 * Rejects a payroll month update when, on some quotation (called a stage here), the negative wage
 * account payouts requested are larger than what incentives cover. Per stage, it sums the negative
 * wage account update values and offsets that total by incentive payments assigned to the payroll
 * whose sender is not the month's user, keeping any remaining shortfall. It then sums the
 * incentive payroll item update values per stage and fails when a shortfall exceeds that sum. A
 * single UpdateRejectException lists every such stage with its shortfall; otherwise true is
 * returned.
 */
package de.minerel.erp.service.service.validator.payroll;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;
import com.google.common.collect.Streams;

import de.minerel.erp.common.request.employee.payroll.PayrollItemUpdateItem;
import de.minerel.erp.service.helper.BigDecimalHelper;
import de.minerel.erp.service.model.exception.request.UpdateRejectException;
import de.minerel.erp.service.model.internal.employee.payroll.PayrollMonthItemUpdateBucket;
import de.minerel.erp.service.model.internal.employee.payroll.PayrollMonthUpdateBucket;
import de.minerel.erp.service.model.internal.fieldname.EField;
import de.minerel.erp.service.model.internal.fieldname.FieldNamesFactory;
import de.minerel.erp.service.model.internal.message.EMessageKey;
import de.minerel.erp.service.model.internal.message.Message;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollMonth;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollMonthItem;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.user.User;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Triple;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

@Service
@Order(5)
public class PayrollOverChargeIncentivePayrollItemValidator
        extends PayrollBeforeMergeValidator
{
    @Override
    public boolean validate(@NonNull PayrollMonthUpdateBucket updateBucket)
    {
        PayrollMonth payrollMonth = updateBucket.getPayrollMonth();

        // Payments sent by this user are not counted as received by the month.
        User user = payrollMonth.getUser();

        Iterable<PayrollMonthItemUpdateBucket> wageAccountItemsUpdateBuckets =
                updateBucket.getWageAccountItemsUpdateBuckets();
        Iterable<PayrollMonthItemUpdateBucket> incentivePayrollItemsBuckets = updateBucket.getIncentivePayrollItemsBuckets();
        Iterable<PayrollMonthItem> allIncentivePayments = updateBucket.getIncentivePaymentsAssignedToPayroll();

        // Keeps payments whose sender differs from the month's user, compared with User.equals.
        ImmutableList<PayrollMonthItem> receivedIncentives = Streams.stream(allIncentivePayments)
                                                                    .filter(item -> !item.getSender()
                                                                                         .equals(user))
                                                                    .collect(ImmutableList.toImmutableList());

        // Groups received payments by quotation so each stage's shortfall is offset only by
        // payments on the same stage.
        ImmutableListMultimap<Quotation, PayrollMonthItem> receivedIncentivesByStage =
                Multimaps.index(receivedIncentives, PayrollMonthItem::getQuotation);

        Map<Quotation, BigDecimal> wageAccountOpsByStage = Maps.newHashMap();
        Map<Quotation, BigDecimal> negativePayoutsByStage = Maps.newHashMap();

        // per stage, sum up the amount by which the wage account payout exceeds the received incentives
        for (PayrollMonthItemUpdateBucket wageAccountItemsUpdateBucket : wageAccountItemsUpdateBuckets) {

            Quotation stage = wageAccountItemsUpdateBucket.getQuotation();
            PayrollItemUpdateItem payrollItemUpdateItem = wageAccountItemsUpdateBucket.getPayrollItemUpdateItem();
            // A missing value counts as zero, so it adds nothing to the stage total.
            BigDecimal value = MoreObjects.firstNonNull(payrollItemUpdateItem.getValue(),
                                                        BigDecimal.ZERO);

            // Several negative wage account items on one stage add up, and the received sum is
            // offset once against their total.
            if (value.compareTo(BigDecimal.ZERO) < 0) {

                // Only negative values get here; zero and positive wage account values never enter
                // a stage total.
                BigDecimal existing = negativePayoutsByStage.getOrDefault(stage,
                                                                          BigDecimal.ZERO);
                negativePayoutsByStage.put(stage,
                                           existing.add(value));
            }
        }

        for (Map.Entry<Quotation, BigDecimal> entry : negativePayoutsByStage.entrySet()) {

            Quotation stage = entry.getKey();

            // A stage with no received payments sums to zero, because get on an
            // ImmutableListMultimap returns an empty list for an absent key.
            BigDecimal valueInReceived = receivedIncentivesByStage.get(stage)
                                                                  .stream()
                                                                  .map(PayrollMonthItem::getValue)
                                                                  .reduce(BigDecimal.ZERO,
                                                                          BigDecimal::add);

            // Example: items -300 and -200 on one stage total -500; received 150 gives -350, so a
            // shortfall of 350 is stored. With received 500 or more the total is not negative and
            // the stage is dropped.
            BigDecimal valueOverall = entry.getValue().add(valueInReceived);

            if (valueOverall.compareTo(BigDecimal.ZERO) < 0) {
                wageAccountOpsByStage.put(stage,
                                          valueOverall.negate());
            }
        }

        // Incentive item values are summed per stage whatever their sign, with null as zero.
        Map<Quotation, BigDecimal> incentiveByStageId = Maps.newHashMap();

        for (PayrollMonthItemUpdateBucket bucket : incentivePayrollItemsBuckets) {
            Quotation stage = bucket.getQuotation();
            PayrollItemUpdateItem payrollItemUpdateItem = bucket.getPayrollItemUpdateItem();
            BigDecimal value = MoreObjects.firstNonNull(payrollItemUpdateItem.getValue(),
                                                        BigDecimal.ZERO);
            BigDecimal existing = incentiveByStageId.getOrDefault(stage,
                                                                  BigDecimal.ZERO);
            incentiveByStageId.put(stage,
                                   existing.add(value));
        }

        Set<Triple<Quotation, BigDecimal, BigDecimal>> underChargedStages = Sets.newHashSet();

        Set<Quotation> wageAccountStages = wageAccountOpsByStage.keySet();

        // Only stages with a shortfall are checked; incentive items on other stages do not matter
        // here.
        for (Quotation stage : wageAccountStages) {

            BigDecimal wageAccountValue = wageAccountOpsByStage.getOrDefault(stage,
                                                                             BigDecimal.ZERO);
            BigDecimal incentiveValue = incentiveByStageId.getOrDefault(stage,
                                                                        BigDecimal.ZERO);

            // Strict comparison: a shortfall of 350 against incentives 100 + 200 = 300 fails,
            // while 350 against 350 passes.
            if (wageAccountValue.compareTo(incentiveValue) > 0) {
                underChargedStages.add(Triple.of(stage, wageAccountValue, incentiveValue));
            }
        }

        if (!underChargedStages.isEmpty()) {

            // Each entry reads as quotation number and shortfall, formatted by BigDecimalHelper;
            // the triples come from a HashSet, so stage order in the message is not fixed.
            ImmutableList<String> collect = underChargedStages.stream()
                                                              .map(item -> String.format("%s: %s",
                                                                                         item.getLeft()
                                                                                             .getQuotationNumber(),
                                                                                         BigDecimalHelper.asString(
                                                                                                 item.getMiddle())))
                                                              .collect(ImmutableList.toImmutableList());

            String messageDetail = StringUtils.join(collect, "; ");

            // Points the rejection at the wage account value field with an empty rejected value;
            // the detail string appears in the text and is the message key's only argument.
            throw new UpdateRejectException(
                    FieldNamesFactory.simpleFieldName(EField.PAYROLL_MONTH_ITEM__WAGE_ACCOUNT__VALUE),
                    "",
                    String.format("Rule Validation Error: Payroll Month cannot be updated, the payout" +
                                          "(s): %s exceeds available amount", messageDetail),
                    Message.of(
                            EMessageKey.RULE_PAYROLL_MONTH__WAGE_ACCOUNT__ABOVE_AVAILABLE_IN_STAGE,
                            ImmutableList.of(messageDetail)));
        }

        // Reached only when no stage's shortfall exceeds its incentive total.
        return true;
    }
}
