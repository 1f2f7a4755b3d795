/*
 * Builds the results for an aggregated wage type: a summary row followed by one detail row per
 * payroll item that auxiliaryPaymentWithPayrollMonthType picks for the bucket's item type. The
 * summary row sums the values of those items as its quantity and prices it at the employee's
 * effective hourly rate for the accounting month via effectiveWageTotal. Each detail row comes
 * from detail, which numbers rows from a counter and takes its description and cost bearer from
 * the item's project.
 */
package de.minerel.erp.service.service.calculator.wagetype.calculator;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Streams;

import de.minerel.erp.service.model.internal.employee.payroll.EWageTypeCalculationResultType;
import de.minerel.erp.service.model.internal.employee.payroll.WageTypeCalculationResult;
import de.minerel.erp.service.model.internal.payroll.PayrollMonthCalculationBucket;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollItemType;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollMonth;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollMonthItem;
import de.minerel.erp.service.model.jpa.project.Project;
import de.minerel.erp.service.model.jpa.user.User;
import de.minerel.erp.service.service.calculator.wagetype.EWageType;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

/**
 * Base calculator for aggregated wage types: one aggregation row followed by one detail row per payroll month item
 */
public abstract class WageTypeAggregateAsListCalculator extends WageTypeCalculator {

    protected WageTypeAggregateAsListCalculator(@NonNull final EWageType wageType) {
        super(wageType);
    }

    @Nonnull
    @Override
    public Iterable<WageTypeCalculationResult> calculate(
        @NonNull final PayrollMonthCalculationBucket payrollMonthCalculationBucket) {

        PayrollMonth payrollMonth = payrollMonthCalculationBucket.getPayrollMonth();
        PayrollItemType payrollItemType = payrollMonthCalculationBucket.getPayrollItemType();

        final User employee = payrollMonth.getUser();

        final YearMonth yearMonth = WageCalculatorHelper.yearMonth(payrollMonth);
        Iterable<PayrollMonthItem> allPayrollMonthItems = payrollMonth.getPayrollMonthItems();

        Iterable<PayrollMonthItem> auxiliaryPaymentPayrollMonthItems =
            auxiliaryPaymentWithPayrollMonthType(allPayrollMonthItems, payrollItemType);

        // Null item values are skipped, so items without values add nothing: values 2.5, null and
        // 4 give an amount of 6.5, which the summary row uses in its hours position.
        BigDecimal amount = Streams.stream(auxiliaryPaymentPayrollMonthItems) //
            .map(PayrollMonthItem::getValue) //
            .filter(Objects::nonNull) //
            .reduce(BigDecimal.ZERO, BigDecimal::add);

        final BigDecimal effectiveWagePerHour = WageCalculatorHelper.effectiveWagePerHour(yearMonth, employee);

        BigDecimal valueOverall = effectiveWageTotal(amount, effectiveWagePerHour);

        WageTypeCalculationResult aggregationRow = WageTypeCalculationResult.of(
            getWageType(),
            payrollItemType,
            yearMonth.atEndOfMonth(),
            EWageTypeCalculationResultType.STANDARD,
            0,
            "",
            BigDecimal.ZERO,
            amount,
            effectiveWagePerHour,
            valueOverall,
            ""
        );

        ImmutableList.Builder<WageTypeCalculationResult> detailRowsBuilder = ImmutableList.builder();
        // The counter starts at 0 and detail increments it once per row, so detail rows get order
        // 0, 1, 2 in the order the items are iterated; the summary row also carries order 0.
        AtomicInteger counter = new AtomicInteger();

        // The filtered items are iterated a second time after the sum above, so they have to yield
        // the same items on this pass.
        for (PayrollMonthItem auxiliaryPaymentPayrollMonthItem : auxiliaryPaymentPayrollMonthItems) {
            detailRowsBuilder.add(
                detail(
                    getWageType(),
                    yearMonth.atEndOfMonth(),
                    counter,
                    payrollItemType,
                    auxiliaryPaymentPayrollMonthItem
                )
            );
        }

        Iterable<WageTypeCalculationResult> detailRows = detailRowsBuilder.build();

        // The summary row always comes first, so the list has at least one element even when no
        // item matches.
        return ImmutableList.<WageTypeCalculationResult>builder()
            .add(aggregationRow)
            .addAll(detailRows)
            .build();
    }

    @Nonnull
    protected static WageTypeCalculationResult detail(
        @NonNull final EWageType wageType,
        @NonNull final LocalDate date,
        @NonNull final AtomicInteger order,
        @NonNull final PayrollItemType payrollItemType,
        @NonNull final PayrollMonthItem payrollMonthItem) {

        Project project = payrollMonthItem.getProject();
        String costBearer = null != project ? project.getCostBearer() : "";
        String projectName = null !=  project ? project.getName() : "";
        String remarks = payrollMonthItem.getRemarks();
        // With a project, the description is the cost bearer, a space and the remarks, cut to 30
        // characters by StringUtils.left; without a project, it is the remarks alone. Example:
        // cost bearer K100 and remarks Night shift give K100 Night shift.
        String description = null !=  project ? StringUtils.left(costBearer + " " + remarks, 30) : remarks;

        // A null item value becomes zero in this row, consistent with the sum above, which skips
        // nulls.
        BigDecimal value = MoreObjects.firstNonNull(payrollMonthItem.getValue(), BigDecimal.ZERO);

        // Detail rows carry the item value but zero in the three positions that hold hours, rate
        // and total in the summary row, and they are typed DETAIL_GROUPED.
        return WageTypeCalculationResult.of(
            wageType,
            payrollItemType,
            date,
            EWageTypeCalculationResultType.DETAIL_GROUPED,
            order.getAndIncrement(),
            description,
            value,
            BigDecimal.ZERO,
            BigDecimal.ZERO,
            BigDecimal.ZERO,
            costBearer
        );
    }

}
