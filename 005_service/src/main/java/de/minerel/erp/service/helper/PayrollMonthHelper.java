package de.minerel.erp.service.helper;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.collect.Streams;

import de.minerel.erp.common.request.employee.payroll.PayrollItemModificationItem;
import de.minerel.erp.common.request.employee.payroll.PayrollItemUpdateItem;
import de.minerel.erp.common.request.employee.payroll.PayrollMonthUpdateRequest;
import de.minerel.erp.service.model.internal.employee.QuotationWageDetail;
import de.minerel.erp.service.model.internal.employee.StageWage;
import de.minerel.erp.service.model.internal.employee.payroll.AggPaidWage;
import de.minerel.erp.service.model.internal.measurement.AggMeasurementWage;
import de.minerel.erp.service.model.jpa.employee.attendance.Attendance;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollMonth;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollMonthItem;
import de.minerel.erp.service.model.jpa.user.User;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Function;

import javax.annotation.Nonnull;

import lombok.Getter;
import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

/**
 * Static helpers for building payroll month views and checks.
 */
public final class PayrollMonthHelper
{

    @Nonnull
    public static Iterable<String> incentiveQuotationNumbers(@NonNull final PayrollMonthUpdateRequest request)
    {
        // A missing list is treated as empty. Blank quotation numbers are dropped and duplicates
        // collapse in the set.
        final Iterable<PayrollItemUpdateItem> incentiveUpdateItems =
                MoreObjects.firstNonNull(request.getIncentivePayrollItems(), ImmutableList.of());

        return Streams.stream(incentiveUpdateItems)
                .map(PayrollItemModificationItem::getQuotationNumber)
                .filter(StringUtils::isNotBlank)
                .collect(ImmutableSet.toImmutableSet());
    }

    /**
     * caller must ensure, that only users are given, that have valid attendances, or payroll month items in give an yearmonth
     */
    @Nonnull
    public static Function<User, Boolean> usersInReleasedStateFn(
            @NonNull final YearMonth accountingMonth,
            @NonNull final Iterable<Attendance> attendances,
            @NonNull final Iterable<PayrollMonthItem> payrollMonthItems,
            @NonNull final BiFunction<Iterable<User>, YearMonth, Iterable<PayrollMonth>> fn
    )
    {
        // With no attendances and no items there is nothing to check, so fn is never called and
        // every user maps to false.
        if (Iterables.isEmpty(payrollMonthItems) && Iterables.isEmpty(attendances))
        {
            return item -> false;
        }

        // 1. extract users based on attendances as foreman
        // 2. extract users based on payroll Month Items
        // 3. merge them
        final ImmutableSet<User> usersToValidateReleasedStateA =
                Streams.stream(attendances)
                        .map(Attendance::getSquadLeader)
                        .filter(Objects::nonNull)
                        .collect(ImmutableSet.toImmutableSet());

        // Recipients are merged with squad leaders; users who are both are checked once.
        final ImmutableSet<User> usersToValidateReleasedStateB =
                Streams.stream(payrollMonthItems)
                        .map(PayrollMonthItem::getRecipient)
                        .filter(Objects::nonNull)
                        .collect(ImmutableSet.toImmutableSet());

        final Iterable<User> usersToValidateReleasedState =
                ImmutableSet.copyOf(
                        Sets.union(
                                usersToValidateReleasedStateA,
                                usersToValidateReleasedStateB
                        )
                );

        return usersInReleasedStateFn(accountingMonth, usersToValidateReleasedState, fn);
    }

    /**
     * fn is called at most once, when the function is built, not on each lookup.
     */
    @Nonnull
    public static Function<User, Boolean> usersInReleasedStateFn(
            @NonNull final YearMonth accountingMonth,
            @NonNull final Iterable<User> usersToValidateReleasedState,
            @NonNull final BiFunction<Iterable<User>, YearMonth, Iterable<PayrollMonth>> fn
    )
    {
        // empty set if no users need to be checked -> any user checked for valid state leads to false
        if (!Iterables.isEmpty(usersToValidateReleasedState))
        {
            // 2. get all payroll months for the given users and year month

            final Iterable<PayrollMonth> payrollMonthsInReleasedState = fn.apply(usersToValidateReleasedState, accountingMonth);

            // Payroll months without a user are skipped. Matching is by user id, not by User
            // equality.
            final ImmutableSet<Long> userIdsWithPayrollMonthInReleasedState =
                    Streams.stream(payrollMonthsInReleasedState)
                            .map(PayrollMonth::getUser)
                            .filter(Objects::nonNull)
                            .map(User::getId)
                            .collect(ImmutableSet.toImmutableSet());

            // 3. this function will then take a user, if this user is contained in the userIdsWithPayrollMonthInReleasedState
            // set, it must be in a payrollmonth belonging to him, and its already in released state
            return item -> (null != item) && userIdsWithPayrollMonthInReleasedState.contains(item.getId());
        }
        // return false always
        return item -> false;
    }

    // ----------------------------------

    @Getter
    private static class StageData
    {

        /**
         * Set on every instance from the map key, so it always equals the quotation number it is
         * stored under.
         */
        @Deprecated(forRemoval = true)
        private final String quotationNumber;

        private final Long stageId;
        private final Integer version;
        private final String stageNumber;
        private final String stageAlias;
        private final String projectName;
        private final String projectReferenceId;

        private StageData(final String quotationNumber, final Long stageId, final Integer version, final String stageNumber, final String stageAlias, final String projectName,
                          final String projectReferenceId
        )
        {
            this.quotationNumber = quotationNumber;
            this.stageId = stageId;
            this.version = version;
            this.stageNumber = stageNumber;
            this.stageAlias = stageAlias;
            this.projectName = projectName;
            this.projectReferenceId = projectReferenceId;
        }

        public static StageData of(final String quotationNumber, final Long stageId, final Integer version, final String stageNumber, final String stageAlias, final String projectName,
                                   final String projectReferenceId
        )
        {
            return new StageData(quotationNumber, stageId, version, stageNumber, stageAlias, projectName, projectReferenceId);
        }
    }

    /**
     * Transform the two histograms to a simplified list of StageWages. (FrontEnd model).
     * <p>
     * By comparing the measurement model with the paid wage model, a simplified view model can be shown.
     * <p>
     * Shows for each quotation if there is a payout planned (or already executed). Shows the remaining amount for
     * each quotation. Please note: There is a subtle aspect here! There is a way to pay a foreman with another accounting
     * month, e.g. if we pay him for indentive payroll items that are meant for an earlier account month! The amount
     * of that incentive payroll item will be counted as paid wage for the your stage (working in current accounting month),
     * but this "paid wage" has another accounting month!. To solve this problem, we need to sum this 3 paid wages.
     */
    @Nonnull
    public static Iterable<StageWage> stageWages(
            @NonNull final LocalDate accountingMonth,
            @NonNull final Iterable<AggMeasurementWage> availableWages,
            @NonNull final Iterable<AggPaidWage> paidWages,
            final boolean hideZero,
            @NonNull final Long filterSelfPayrollMonthId)
    {
        // Both inputs are grouped by quotation number. A null quotation number or a null element
        // makes the builder throw.
        final Multimap<String, AggMeasurementWage> availableByQuotation =
                MapsHelper.map(
                        availableWages,
                        AggMeasurementWage::getQuotationNumber,
                        item -> item
                );

        final Multimap<String, AggPaidWage> paidByQuotation =
                MapsHelper.map(
                        paidWages,
                        AggPaidWage::getQuotationNumber,
                        item -> item
                );


        // The insertion order here fixes the output order: measurement quotations first, then
        // those found only in paid wages.
        final Map<String, StageData> allStageDataByQNo = Maps.newLinkedHashMap();

        // we add all information from the measurements
        availableByQuotation.forEach((k, v) -> {
            final Long stageId = v.getStageId();
            final String stageNumber = v.getStageNumber();
            final String stageAlias = v.getStageAlias();
            final Integer version = v.getStageVersion();
            final String projectName = v.getProjectName();
            final String projectReferenceId = v.getProjectReferenceId();

            // I want only, add the data, if we have no stage number yet
            if (!allStageDataByQNo.containsKey(k) || StringUtils.isBlank(allStageDataByQNo.get(k).getStageNumber()))
            {
                allStageDataByQNo.put(k, StageData.of(k, stageId, version, stageNumber, stageAlias, projectName, projectReferenceId));
            }
        });

        // we add all information from the paid wages
        paidByQuotation.forEach((k, v) -> {
            final Long stageId = v.getStageId();
            final String stageNumber = v.getStageNumber();
            final String stageAlias = v.getStageAlias();
            final Integer version = v.getStageVersion();
            final String projectName = v.getProjectName();
            final String projectReferenceId = v.getProjectReferenceId();

            // prefer source from available wages, if redundant
            if (!allStageDataByQNo.containsKey(k) || StringUtils.isBlank(allStageDataByQNo.get(k).getStageNumber()))
            {
                allStageDataByQNo.put(k, StageData.of(k, stageId, version, stageNumber, stageAlias, projectName, projectReferenceId));
            }
        });

        final ImmutableList.Builder<StageWage> quotationWageBuilder = ImmutableList.builder();

        // One StageWage per quotation, whether it comes from measurements, payments or both.
        for (final String quotationNumber : allStageDataByQNo.keySet())
        {
            final StageData stageData = allStageDataByQNo.get(quotationNumber);

            final Collection<AggMeasurementWage> measurementWagesForQuotation =
                    availableByQuotation.get(quotationNumber);
            final Collection<AggPaidWage> paidWagesForQuotation =
                    paidByQuotation.get(quotationNumber);

            // Payments whose accounting month differs from the given date are kept. A null
            // accounting month throws.
            final Collection<AggPaidWage> paidWagesForQuotationWithoutAccountingMonth =
                    paidWagesForQuotation
                            .stream()
                            .filter(item -> differentDate(item.getAccountingMonth(), accountingMonth))
                            .collect(ImmutableList.toImmutableList());

            // Excludes the payroll month being edited, so its own payments don't count against
            // what is available.
            final Collection<AggPaidWage> paidWagesForQuotationWithoutPayrollMonth =
                    paidWagesForQuotation
                            .stream()
                            .filter(item -> !Objects.equals(item.getPayrollMonthId(), filterSelfPayrollMonthId))
                            .collect(ImmutableList.toImmutableList());

            // paid wages without those of accounting months after the given one
            final Collection<AggPaidWage> paidWagesForQuotationWithoutFuture =
                    paidWagesForQuotation
                            .stream()
                            .filter(item -> !accountingMonth.isBefore(item.getAccountingMonth()))
                            .collect(ImmutableList.toImmutableList());

            // flags whether there are paid wages for accounting months after the given one
            final boolean hasFuturePayments = paidWagesForQuotation.stream()
                    .anyMatch(item -> accountingMonth.isBefore(item.getAccountingMonth()));

            final BigDecimal measurementWagesSum =
                    measurementWagesForQuotation.stream()
                            .map(AggMeasurementWage::getSquadWageOverall)
                            .reduce(BigDecimal.ZERO, BigDecimal::add);

            final BigDecimal paidWagesSum =
                    paidWagesForQuotation.stream()
                            .map(AggPaidWage::getValue)
                            .reduce(BigDecimal.ZERO, BigDecimal::add);

            final BigDecimal paidWagesWithoutFutureSum =
                    paidWagesForQuotationWithoutFuture.stream()
                            .map(AggPaidWage::getValue)
                            .reduce(BigDecimal.ZERO, BigDecimal::add);

            final BigDecimal paidWagesWithoutAccountingMonthSum =
                    paidWagesForQuotationWithoutAccountingMonth.stream()
                            .map(AggPaidWage::getValue)
                            .reduce(BigDecimal.ZERO, BigDecimal::add);

            final BigDecimal paidWagesWithoutPayrollMonthSum =
                    paidWagesForQuotationWithoutPayrollMonth.stream()
                            .map(AggPaidWage::getValue)
                            .reduce(BigDecimal.ZERO, BigDecimal::add);

            // Example: measured 100, paid 120 gives -20. This becomes 0 below only when future
            // payments exist.
            final BigDecimal wageAvailableOverallSum = measurementWagesSum.subtract(paidWagesSum);

            final BigDecimal wageAvailableOverallWithoutFutureSum = measurementWagesSum.subtract(paidWagesWithoutFutureSum);

            final BigDecimal wageAvailableOverallWithoutAccountingMonthSum =
                    measurementWagesSum.subtract(paidWagesWithoutAccountingMonthSum);

            final BigDecimal wageAvailableOverallWithoutPayrollMonthSum =
                    measurementWagesSum.subtract(paidWagesWithoutPayrollMonthSum);

            // Clamped at zero only when later months have already paid out, so overpayment from
            // the future shows as 0 rather than a negative.
            final BigDecimal wageAvailableOverallSumNormalized = hasFuturePayments ? wageAvailableOverallSum.max(BigDecimal.ZERO) : wageAvailableOverallSum;

            // hide this entry, if nothing is available apart from the own payroll month
            if (hideZero && (wageAvailableOverallWithoutPayrollMonthSum.compareTo(BigDecimal.ZERO) == 0))
            {
                continue;
            }

            // A missing stage id is sent as 0.
            final Long stageId = MoreObjects.firstNonNull(stageData.getStageId(), 0L);
            final Integer stageVersion = stageData.getVersion();
            final String stageNumber = stageData.getStageNumber();
            final String stageAlias = stageData.getStageAlias();
            final String projectName = stageData.getProjectName();
            final String projectReferenceId = stageData.getProjectReferenceId();

            // One detail per measurement, in the order of the input.
            final Iterable<QuotationWageDetail> quotationWageDetails =
                    measurementWagesForQuotation.stream()
                            .map(item -> QuotationWageDetail.of(
                                    item.getMeasurementNumber(),
                                    item.getAccountingMonth(),
                                    item.getSquadWageOverall())
                            )
                            .collect(ImmutableList.toImmutableList());

            quotationWageBuilder.add(
                    StageWage.of(
                            quotationNumber,
                            stageId, stageNumber, stageAlias, stageVersion, projectName, projectReferenceId,
                            hasFuturePayments,
                            measurementWagesSum,
                            paidWagesSum,
                            wageAvailableOverallSumNormalized,
                            wageAvailableOverallWithoutAccountingMonthSum,
                            wageAvailableOverallWithoutPayrollMonthSum,
                            wageAvailableOverallWithoutPayrollMonthSum,
                            wageAvailableOverallWithoutFutureSum,
                            quotationWageDetails
                    )

            );
        }

        return quotationWageBuilder.build();
    }

    /**
     * Compares calendar dates with isEqual. Both arguments must be non-null.
     */
    private static boolean differentDate(@NonNull final LocalDate left, @NonNull final LocalDate right)
    {
        return !sameDate(left, right);
    }

    private static boolean sameDate(@NonNull final LocalDate left, @NonNull final LocalDate right)
    {
        return left.isEqual(right);
    }
}
