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
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

import static java.math.BigDecimal.ZERO;

/**
 * Produces one aggregate row summing the bucket's hour items at the employee's effective hourly
 * wage, followed by one detail row per auxiliary payment item of the same payroll item type.
 */
@Service
public class AuxiliaryWageHour_WageTypeCalculator extends WageTypeCalculator {
    public AuxiliaryWageHour_WageTypeCalculator() {
        super(EWageType.AUXILIARY_WAGE_HOUR);
    }

    /**
     * Calculates the wage type results for a given payroll month calculation bucket.
     *
     * @param payrollMonthCalculationBucket the payroll month calculation bucket containing the necessary data for calculation;
     *                                      marked as {@link NonNull}
     * @return an iterable of {@link WageTypeCalculationResult} representing the calculation results;
     * marked as {@link Nonnull}
     */
    @Nonnull
    @Override
    public Iterable<WageTypeCalculationResult> calculate(@NonNull final PayrollMonthCalculationBucket payrollMonthCalculationBucket) {
        final PayrollMonth payrollMonth = payrollMonthCalculationBucket.getPayrollMonth();

        final PayrollItemType payrollItemType = payrollMonthCalculationBucket.getPayrollItemType();

        final Iterable<PayrollMonthItem> relevantPayrollMonthItems = payrollMonthCalculationBucket.getPayrollMonthItemsByPayrollItemType().get(payrollItemType);

        final User employee = payrollMonth.getUser();
        final YearMonth yearMonth = WageCalculatorHelper.yearMonth(payrollMonth);

        final BigDecimal effectiveWagePerHour = WageCalculatorHelper.effectiveWagePerHour(yearMonth, employee);

        // Items with a null value are skipped, so an empty or all-null bucket yields an amount of
        // zero and a product of 0.00.
        final BigDecimal amount = Streams.stream(relevantPayrollMonthItems)
                .map(PayrollMonthItem::getValue)
                .filter(Objects::nonNull)
                .reduce(ZERO, BigDecimal::add);
        // Only the product is rounded, to cents with HALF_UP; for example 7.5 hours at 13.37 gives
        // 100.275, stored as 100.28. Amount and rate keep their full scale in the row.
        final BigDecimal product = amount.multiply(effectiveWagePerHour)
                .setScale(2, RoundingMode.HALF_UP);

        final String description = StringUtils.trimToEmpty(payrollItemType.getDescription());

        final WageTypeCalculationResult aggregate = WageTypeCalculationResult.of(
                getWageType(),
                payrollItemType,
                yearMonth.atEndOfMonth(),
                EWageTypeCalculationResultType.STANDARD,
                0,
                description,
                ZERO,
                amount,
                effectiveWagePerHour,
                product,
                ""
        );

        // The detail items are taken from every item of the payroll month, not from the bucket's
        // own list, so they need not be the same items that were summed for the aggregate.
        final Iterable<PayrollMonthItem> auxiliaryPaymentPayrollMonthItems = auxiliaryPaymentWithPayrollMonthType(payrollMonth.getPayrollMonthItems(),
                payrollItemType);

        final ImmutableList.Builder<WageTypeCalculationResult> detailRowsBuilder = ImmutableList.builder();

        // Shared with detail(), which takes and increments it, so detail rows are numbered 0, 1, 2
        // in loop order.
        final AtomicInteger counter = new AtomicInteger();
        for (final PayrollMonthItem auxiliaryPaymentPayrollMonthItem : auxiliaryPaymentPayrollMonthItems) {
            final BigDecimal times = MoreObjects.firstNonNull(auxiliaryPaymentPayrollMonthItem.getValue(), ZERO);
            // Each detail value is computed per item, so the sum of the detail values need not
            // equal the rounded aggregate product.
            final BigDecimal valuePerItem = effectiveWageTotal(times, effectiveWagePerHour);

            detailRowsBuilder.add(detail(getWageType(),
                    yearMonth.atEndOfMonth(),
                    counter,
                    payrollItemType,
                    auxiliaryPaymentPayrollMonthItem,
                    times,
                    effectiveWagePerHour,
                    valuePerItem));
        }
        final Iterable<WageTypeCalculationResult> detailRows = detailRowsBuilder.build();

        // The aggregate row always comes first and the detail rows follow it in iteration order.
        return ImmutableList.<WageTypeCalculationResult>builder()
                .add(aggregate)
                .addAll(detailRows)
                .build();

    }

    /**
     * Constructs a detailed wage type calculation result.
     *
     * @param wageType the {@link EWageType} representing the wage type of the calculation; marked as {@link NonNull}
     * @param date the {@link LocalDate} representing the date of the calculation; marked as {@link NonNull}
     * @param order an {@link AtomicInteger} representing the order of the calculation result; marked as {@link NonNull}
     * @param payrollItemType the {@link PayrollItemType} representing the payroll item type of the calculation; marked as {@link NonNull}
     * @param payrollMonthItem the {@link PayrollMonthItem} representing the payroll month item of the calculation; marked as {@link NonNull}
     * @param times the {@link BigDecimal} representing the number of times the calculation is performed; marked as {@link NonNull}
     * @param factor the {@link BigDecimal} representing the factor used in the calculation; marked as {@link NonNull}
     * @param value the {@link BigDecimal} representing the value of the calculation; marked as {@link NonNull}
     * @return a {@link WageTypeCalculationResult} representing the detailed calculation result;
     * marked as {@link Nonnull}
     */
    @Nonnull
    protected static WageTypeCalculationResult detail(@NonNull final EWageType wageType,
                                                      @NonNull final LocalDate date,
                                                      @NonNull final AtomicInteger order,
                                                      @NonNull final PayrollItemType payrollItemType,
                                                      @NonNull final PayrollMonthItem payrollMonthItem,
                                                      @NonNull final BigDecimal times,
                                                      @NonNull final BigDecimal factor,
                                                      @NonNull final BigDecimal value) {

        final String description;
        // A null item value is shown as zero in the description value, while times is passed on
        // as given.
        final BigDecimal descriptionValue = MoreObjects.firstNonNull(payrollMonthItem.getValue(), ZERO);

        final Project project = payrollMonthItem.getProject();
        // Without a project, the cost bearer is empty and the description is just the remarks,
        // uncut.
        final String costBearer = null != project ? project.getCostBearer() : "";
        final String projectName = null != project ? project.getName() : "";

        final String remarks = payrollMonthItem.getRemarks();
        // With a project, the text is "costBearer remarks" cut to 30 characters; a null remarks
        // becomes the literal text "null" through string concatenation.
        description = null != project ? StringUtils.left(costBearer + " " + remarks, 30) : remarks;

        // order.getAndIncrement() consumes a number on every call, so the caller's counter
        // advances once per detail row.
        return WageTypeCalculationResult.of(wageType, payrollItemType, date,
                EWageTypeCalculationResultType.DETAIL_UNGROUPED,
                order.getAndIncrement(),
                description,
                descriptionValue, times, factor, value,
                costBearer);
    }

}
