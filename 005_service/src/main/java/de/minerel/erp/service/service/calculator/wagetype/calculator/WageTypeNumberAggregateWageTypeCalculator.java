/*
 * Turns the items of one payroll month into wage-type result rows: one STANDARD aggregate row
 * holding the sum of the selected item values, then one DETAIL_UNGROUPED row per selected item.
 * calculate takes the payroll month and item type from the bucket and selects items with the
 * inherited auxiliaryPaymentWithPayrollMonthType. It sums their values and passes each item to
 * detail(), which builds the row and its description from the item's project and remarks. A single
 * AtomicInteger numbers the detail rows from 0 in item order, and subclasses only choose the
 * EWageType passed to the constructor.
 */
package de.minerel.erp.service.service.calculator.wagetype.calculator;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Streams;

import de.minerel.erp.service.model.internal.employee.payroll.EWageTypeCalculationResultType;
import de.minerel.erp.service.model.internal.employee.payroll.WageTypeCalculationResult;
import de.minerel.erp.service.model.internal.payroll.PayrollMonthCalculationBucket;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollItemType;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollMonth;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollMonthItem;
import de.minerel.erp.service.model.jpa.project.Project;
import de.minerel.erp.service.service.calculator.wagetype.EWageType;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

public abstract class WageTypeNumberAggregateWageTypeCalculator extends WageTypeCalculator {

    protected WageTypeNumberAggregateWageTypeCalculator(@NonNull final EWageType wageType)
    {
        super(wageType);
    }

    @Nonnull
    @Override
    public Iterable<WageTypeCalculationResult> calculate(@NonNull final PayrollMonthCalculationBucket payrollMonthCalculationBucket)
    {
        final PayrollMonth payrollMonth = payrollMonthCalculationBucket.getPayrollMonth();
        final PayrollItemType payrollItemType = payrollMonthCalculationBucket.getPayrollItemType();
        // Every row of this month is dated yearMonth.atEndOfMonth(), the last day of the payroll
        // month, including the aggregate row.
        final YearMonth yearMonth = WageCalculatorHelper.yearMonth(payrollMonth);

        final Iterable<PayrollMonthItem> allPayrollMonthItems = payrollMonth.getPayrollMonthItems();

        // The result is iterated twice, once for the sum and once for the detail rows, so both
        // passes must yield the same items.
        final Iterable<PayrollMonthItem> auxiliaryPaymentPayrollMonthItems = auxiliaryPaymentWithPayrollMonthType(allPayrollMonthItems, payrollItemType);

        // Null item values are skipped here. The detail loop below passes a null value on to
        // detail() as zero, so an item with a null value contributes nothing to the sum and gets
        // a zero detail row.
        final BigDecimal auxiliaryPayrollMonthItemsSum = Streams.stream(auxiliaryPaymentPayrollMonthItems)
                                                                .map(PayrollMonthItem::getValue)
                                                                .filter(Objects::nonNull)
                                                                .reduce(BigDecimal.ZERO, BigDecimal::add);

        // The aggregate row's description comes from firstDescription over the same selected
        // items.
        final String firstDescription = firstDescription(auxiliaryPaymentPayrollMonthItems);

        final ImmutableList.Builder<WageTypeCalculationResult> detailRowsBuilder = ImmutableList.builder();
        // Shared with detail(), which takes one number per row, so detail rows get order 0, 1, 2
        // and so on; the aggregate row is given order 0 on its own.
        final AtomicInteger counter = new AtomicInteger();
        for (final PayrollMonthItem auxiliaryPaymentPayrollMonthItem : auxiliaryPaymentPayrollMonthItems) {
            final BigDecimal rawValue = auxiliaryPaymentPayrollMonthItem.getValue();
            final BigDecimal value = null != rawValue ? rawValue : BigDecimal.ZERO;
            // Example: item values 10, null and 5 give detail rows whose descriptionValue and
            // value are 10, 0 and 5, with orders 0, 1 and 2, while times and factor stay zero; the
            // aggregate below then holds 15.
            detailRowsBuilder.add(detail(getWageType(), yearMonth.atEndOfMonth(), counter, payrollItemType,
                                         auxiliaryPaymentPayrollMonthItem, value, BigDecimal.ZERO, BigDecimal.ZERO, value));
        }
        final Iterable<WageTypeCalculationResult> detailRows = detailRowsBuilder.build();

        // The aggregate carries only the sum, in its value field; descriptionValue, times and
        // factor are zero and its cost bearer is an empty string.
        final WageTypeCalculationResult aggregate = WageTypeCalculationResult.of(getWageType(), payrollItemType,
                                                                                 yearMonth.atEndOfMonth(), EWageTypeCalculationResultType.STANDARD, 0,
                                                                                 firstDescription,
                                                                                 BigDecimal.ZERO,
                                                                                 BigDecimal.ZERO,
                                                                                 BigDecimal.ZERO,
                                                                                 auxiliaryPayrollMonthItemsSum, "");

        // The aggregate always comes first, then the detail rows in item order; with no selected
        // items the list holds just the aggregate, with value zero.
        return ImmutableList.<WageTypeCalculationResult>builder()
                            .add(aggregate)
                            .addAll(detailRows)
                            .build();
    }

    /**
     * Builds one DETAIL_UNGROUPED row for an item, numbered from the shared counter. With a
     * project the description is the cost bearer, a space and the remarks, cut to 30 characters,
     * and the cost bearer column is filled; without one the cost bearer is empty and the remarks
     * are used as they are. For example, a 5-character cost bearer and 40 characters of remarks
     * keep the 5 characters, the space and the first 24 characters of the remarks.
     */
    @Nonnull
    protected static WageTypeCalculationResult detail(@NonNull final EWageType wageType,
                                                      @NonNull final LocalDate date,
                                                      @NonNull final AtomicInteger order,
                                                      @NonNull final PayrollItemType payrollItemType,
                                                      @NonNull final PayrollMonthItem payrollMonthItem,
                                                      @NonNull final BigDecimal descriptionValue,
                                                      @NonNull final BigDecimal times,
                                                      @NonNull final BigDecimal factor,
                                                      @NonNull final BigDecimal value)
    {
        final Project project = payrollMonthItem.getProject();

        @SuppressWarnings("java:S1192")
        final String costBearer = null != project ? project.getCostBearer() : "";
        @SuppressWarnings("java:S1192")
        final String projectName = null != project ? project.getName() : "";

        @SuppressWarnings("java:S1192")
        final String remarks = payrollMonthItem.getRemarks();
        // String concatenation writes a null remarks or cost bearer as the text null here, while
        // on the branch without a project a null remarks stays null.
        final String description = null != project ? StringUtils.left(costBearer + " " + remarks, 30) : remarks;

        // getAndIncrement returns the current number and then advances the counter, so the first
        // row on a fresh counter gets 0.
        return WageTypeCalculationResult.of(wageType, payrollItemType, date,
                                            EWageTypeCalculationResultType.DETAIL_UNGROUPED, order.getAndIncrement(), description,
                                            descriptionValue,
                                            times,
                                            factor,
                                            value, costBearer);
    }

}
