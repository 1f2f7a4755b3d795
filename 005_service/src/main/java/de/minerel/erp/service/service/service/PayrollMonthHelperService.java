/*
 * Works out how much wage is still payable per quotation stage for a payroll month, and moves
 * payroll month items between stages. The set of relevant quotation numbers is the union of those
 * from the assigned user's measurements and those from the month's payouts. The available wage per
 * stage comes from measurements, and the wage already paid comes from the payroll months within
 * the date range. PayrollMonthHelper.stageWages combines the two into the remaining amount per
 * stage.
 */
package de.minerel.erp.service.service.service;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import de.minerel.erp.service.helper.PayrollMonthHelper;
import de.minerel.erp.service.model.internal.EYearMonthDateRange;
import de.minerel.erp.service.model.internal.WageMoveBucket;
import de.minerel.erp.service.model.internal.employee.StageWage;
import de.minerel.erp.service.model.internal.measurement.AggMeasurementWage;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollMonth;
import de.minerel.erp.service.model.jpa.user.User;
import de.minerel.erp.service.service.handler.MeasurementHandler;
import de.minerel.erp.service.service.handler.PayrollMonthHandler;
import de.minerel.erp.service.service.handler.PayrollMonthItemHandler;

import java.time.LocalDate;
import java.time.YearMonth;

import javax.annotation.Nonnull;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class PayrollMonthHelperService {

    /**
     * Supplies both the quotation numbers from measurements and the measured (available) wages per
     * stage.
     */
    private final MeasurementHandler  measurementHandler;
    private final PayrollMonthHandler payrollMonthHandler;
    private final PayrollMonthItemHandler payrollMonthItemHandler;

    // determine the union of quotations which are eligible for this kind of payrollMonth
    // ... from the measurements of the assigned user
    // ... from the payouts of this payroll month

    @Nonnull
    public Iterable<String> wageRelevantQuotationNumbers( @NonNull final PayrollMonth payrollMonth,
                                                          @NonNull final EYearMonthDateRange yearMonthDateRange ) {

        // Each side is copied into an ImmutableSet first, which removes duplicates and fixes its
        // contents before the union is taken.
        final var relevantQuotationNumbersFromMeasurement = ImmutableSet.copyOf(
                measurementHandler.quotationNumbersFromMeasurementsForAssignedUser(
                        payrollMonth,
                        yearMonthDateRange
                )
        );
        final var relevantQuotationNumbersFromPayouts = ImmutableSet.copyOf(
                payrollMonthItemHandler.quotationNumbersFromPaymentsForSender(
                        payrollMonth
                )
        );
        // Sets.union returns a live view rather than a new set: it iterates the measurement
        // numbers first, then the payout numbers not already present. Example: {A, B} and {B, C}
        // iterate as A, B, C.
        return Sets.union(
                relevantQuotationNumbersFromMeasurement,
                relevantQuotationNumbersFromPayouts
        );
    }

    @Nonnull
    public Iterable<StageWage> determineStageWages(
            @NonNull final PayrollMonth payrollMonth,
            @NonNull final EYearMonthDateRange yearMonthDateRange,
            final boolean hideZero
    ) {
        // Copies the union view into a real set, so the numbers are held once and are not
        // recomputed on every iteration.
        final var relevantQuotationNumbers = ImmutableSet.copyOf(
                wageRelevantQuotationNumbers(
                        payrollMonth,
                        yearMonthDateRange
                )
        );
        final var accountingMonth = payrollMonth.getAccountingMonth();
        final var user = payrollMonth.getUser();
        // The id must be non-null, meaning the payroll month must already be persisted; otherwise
        // the Lombok null check on the overload throws NullPointerException. It is passed on as
        // the payroll month to filter out of the paid totals.
        final var payrollMonthId = payrollMonth.getId();
        // A single-user call into the multi-user overload; ImmutableSet.of also rejects a null
        // user.
        final var wageStages = determineStageWages(
                ImmutableSet.of( user ),
                accountingMonth,
                payrollMonthId,
                relevantQuotationNumbers,
                yearMonthDateRange,
                hideZero);
        return wageStages;
    }

    @Nonnull
    public Iterable<StageWage> determineStageWages(
            @NonNull final Iterable<User> assignedUsers,
            @NonNull final LocalDate accountingMonth,
            @NonNull final Long filterSelfPayrollMonthId,
            @NonNull final Iterable<String> relevantQuotationNumbers,
            @NonNull final EYearMonthDateRange yearMonthDateRange,
            final boolean hideZero
    ) {
        // Returns early, so no measurement or payment query runs when there is nothing to look up.
        if ( Iterables.isEmpty( relevantQuotationNumbers ) ) {
            // no stages relevant?
            return ImmutableSet.of();
        }
        // Only the year and month of the accounting date are used to resolve the paid-wage date
        // range; the full date still goes to the available-wage query.
        final var yearMonth = YearMonth.from( accountingMonth );

        // 1) determine Total Wage Availability, dependent on Accounting Month and localized Year Month Date Range
        // region fetch measurement wages by stage
        final var availableWages =
                availableWages( assignedUsers,
                                accountingMonth,
                                yearMonthDateRange,
                                relevantQuotationNumbers
                );

        // endregion
        // 2) Determine the sum of all already paid out wage items per stage within the Year Month Brackets
        final var dateRange = yearMonthDateRange
                .from( yearMonth );
        // Paid wages are limited to the same quotations and users as the available wages, so both
        // sides of the subtraction cover the same scope.
        final var paidWages =
                payrollMonthHandler
                        .paidWagesByQuotation(
                                dateRange,
                                relevantQuotationNumbers,
                                assignedUsers);
        // 3) Deduct difference between 1 + 2
        // ==> remaining wage per stage that can be paid out in this payroll month
        final var stageWages = PayrollMonthHelper
                .stageWages(
                        accountingMonth,
                        availableWages,
                        paidWages,
                        hideZero,
                        filterSelfPayrollMonthId);
        return stageWages;
    }

    /**
     * A thin wrapper over the measurement query, kept so the available-wage step reads as its own
     * step in determineStageWages.
     */
    @Nonnull
    private Iterable<AggMeasurementWage> availableWages(
            @NonNull final Iterable<User> assignedUsers,
            @NonNull final LocalDate accountingMonth,
            @NonNull final EYearMonthDateRange yearMonthDateRange,
            @NonNull final Iterable<String> relevantQuotationNumbers
    ) {

        // determine Total Wage Availability, dependent on Accounting Month and localized Year Month Date Range
        final var availableWages = measurementHandler
                .measurementWagesByStage(
                        accountingMonth,
                        yearMonthDateRange,
                        relevantQuotationNumbers,
                        assignedUsers
                );
        return availableWages;
    }

    /**
     * Returns the number of items reassigned, counted in memory. It is not the row count reported
     * by the update. Example: buckets whose source stages have 3 and 0 items return 3.
     */
    public long moveWage( @NonNull final Iterable<WageMoveBucket> wageMoveBuckets ) {
        long rowsAffected = 0L;
        for ( final var wageMoveBucket : wageMoveBuckets ) {
            final var sourceStage = wageMoveBucket.getSourceStage();
            final var targetStage = wageMoveBucket.getTargetStage();
            final var targetQuotationNumber = targetStage.getQuotationNumber();
            // Items are fetched by the source stage object, so each bucket moves every item
            // currently booked on that stage.
            final var payrollMonthItems = payrollMonthItemHandler
                    .allByQuotation(
                            sourceStage
                    );
            for ( final var payrollMonthItem : payrollMonthItems ) {
                // The stage reference and the denormalized quotation number are both changed, so
                // the two stay consistent on each item.
                payrollMonthItem.setQuotation( targetStage );
                payrollMonthItem.setQuotationNumber( targetQuotationNumber );
                ++rowsAffected;
            }
            // Runs once per bucket, even when the source stage had no items, and saves the whole
            // batch of changed items together.
            payrollMonthItemHandler
                    .update(
                            payrollMonthItems
                    );
        }
        return rowsAffected;
    }
}
