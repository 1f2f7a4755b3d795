/*
 * Turns one payroll month's selected items into rows valued at the employee's effective hourly
 * wage: a STANDARD aggregate row over all items and one DETAIL_UNGROUPED row per item. calculate
 * selects items with the inherited auxiliaryPaymentWithPayrollMonthType and sums their values as
 * times. It looks up the hourly wage once for the month and employee and applies
 * effectiveWageTotal both to the total and to each item. detail() turns each item into a row
 * described by its project and remarks, numbered by a shared AtomicInteger that starts at 0.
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
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

public abstract class WageTypeTimesAsListCalculator extends WageTypeCalculator {

    protected WageTypeTimesAsListCalculator(@NonNull final EWageType wageType)
    {
        super(wageType);
    }

    @Nonnull
    @Override
    public Iterable<WageTypeCalculationResult> calculate(@NonNull final PayrollMonthCalculationBucket payrollMonthCalculationBucket)
    {
        final PayrollMonth payrollMonth = payrollMonthCalculationBucket.getPayrollMonth();
        final PayrollItemType payrollItemType = payrollMonthCalculationBucket.getPayrollItemType();
        // The payroll month's user is the employee whose effective wage per hour is looked up
        // below.
        final User employee = payrollMonth.getUser();
        final YearMonth yearMonth = WageCalculatorHelper.yearMonth(payrollMonth);

        final Iterable<PayrollMonthItem> allPayrollMonthItems = payrollMonth.getPayrollMonthItems();

        // Iterated twice, for the total and for the detail rows, so both passes must see the same
        // items.
        final Iterable<PayrollMonthItem> auxiliaryPaymentPayrollMonthItems = auxiliaryPaymentWithPayrollMonthType(allPayrollMonthItems, payrollItemType);

        // A null item value counts as zero in this sum, as it does in detail().
        final BigDecimal amount = Streams.stream(auxiliaryPaymentPayrollMonthItems)
                                         .map(PayrollMonthItem::getValue)
                                         .map(value -> MoreObjects.firstNonNull(value, BigDecimal.ZERO))
                                         .reduce(BigDecimal.ZERO, BigDecimal::add);

        // Computed once and used as the factor of the aggregate row and of every detail row.
        final BigDecimal effectiveWagePerHour = WageCalculatorHelper.effectiveWagePerHour(yearMonth, employee);
        // The aggregate value comes from applying effectiveWageTotal to the summed times, not from
        // adding up the per-item values computed in the loop.
        final BigDecimal valueOverall = effectiveWageTotal(amount, effectiveWagePerHour);

        // Aggregate row: order 0, empty description and cost bearer, descriptionValue zero, times
        // the summed item values, factor the hourly wage.
        final WageTypeCalculationResult aggregationRow = WageTypeCalculationResult.of(getWageType(), payrollItemType,
                                                                                      yearMonth.atEndOfMonth(), EWageTypeCalculationResultType.STANDARD, 0, "",
                                                                                      BigDecimal.ZERO,
                                                                                      amount,
                                                                                      effectiveWagePerHour,
                                                                                      valueOverall, "");

        final ImmutableList.Builder<WageTypeCalculationResult> detailRowsBuilder = ImmutableList.builder();

        // Passed to detail(), which calls getAndIncrement once per row, so detail rows are
        // numbered 0, 1, 2 in item order.
        final AtomicInteger counter = new AtomicInteger();
        for (final PayrollMonthItem auxiliaryPaymentPayrollMonthItem : auxiliaryPaymentPayrollMonthItems) {

            // Example: items 2, null and 3 give times 2, 0 and 3 and aggregate times 5, and each
            // row's value is effectiveWageTotal of its times at the same hourly wage.
            final BigDecimal times = MoreObjects.firstNonNull(auxiliaryPaymentPayrollMonthItem.getValue(), BigDecimal.ZERO);

            final BigDecimal valuePerItem = effectiveWageTotal(times, effectiveWagePerHour);
            detailRowsBuilder.add(detail(getWageType(), yearMonth.atEndOfMonth(), counter, payrollItemType,
                                         auxiliaryPaymentPayrollMonthItem, times, effectiveWagePerHour, valuePerItem));
        }
        final Iterable<WageTypeCalculationResult> detailRows = detailRowsBuilder.build();

        // Aggregate first, then details in item order; with no selected items only the aggregate
        // remains, with times zero.
        return ImmutableList.<WageTypeCalculationResult>builder()
                            .add(aggregationRow)
                            .addAll(detailRows)
                            .build();
    }

    /**
     * Builds a DETAIL_UNGROUPED row from an item. descriptionValue is read from the item again,
     * with null counting as zero, so when called from calculate it equals times. With a project
     * the description is the cost bearer, a space and the remarks, cut to 30 characters, and the
     * cost bearer column is filled; without one the cost bearer is empty and the remarks are used
     * unchanged, even when null.
     */
    @SuppressWarnings("Duplicates")
    @Nonnull
    protected static WageTypeCalculationResult detail(@NonNull final EWageType wageType,
                                                      @NonNull final LocalDate date,
                                                      @NonNull final AtomicInteger order,
                                                      @NonNull final PayrollItemType payrollItemType,
                                                      @NonNull final PayrollMonthItem payrollMonthItem,
                                                      @NonNull final BigDecimal times,
                                                      @NonNull final BigDecimal factor,
                                                      @NonNull final BigDecimal value)
    {

        final BigDecimal descriptionValue = MoreObjects.firstNonNull(payrollMonthItem.getValue(), BigDecimal.ZERO);

        final Project project = payrollMonthItem.getProject();

        final String costBearer = null != project ? project.getCostBearer() : "";
        final String projectName = null != project ? project.getName() : "";

        // With a project, string concatenation writes a null remarks as the text null before the
        // cut to 30 characters.
        final String remarks = payrollMonthItem.getRemarks();
        //noinspection MagicNumber
        final String description = null != project ? StringUtils.left(costBearer + " " + remarks, 30) : remarks;

        // order.getAndIncrement() hands out the current number and advances the shared counter for
        // the next item.
        return WageTypeCalculationResult.of(wageType, payrollItemType, date,
                                            EWageTypeCalculationResultType.DETAIL_UNGROUPED, order.getAndIncrement(), description,
                                            descriptionValue,
                                            times,
                                            factor,
                                            value, costBearer);
    }

}
