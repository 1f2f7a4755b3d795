package de.minerel.erp.service.service.calculator.wagetype.calculator;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Range;
import com.google.common.collect.Streams;

import de.lanneria.common.helper.IterableHelper;
import de.minerel.erp.service.model.internal.employee.payroll.EWageTypeCalculationResultType;
import de.minerel.erp.service.model.internal.employee.payroll.WageTypeCalculationResult;
import de.minerel.erp.service.model.internal.payroll.PayrollMonthCalculationBucket;
import de.minerel.erp.service.model.jpa.employee.attendance.Attendance;
import de.minerel.erp.service.model.jpa.employee.attendance.EAttendanceDayType;
import de.minerel.erp.service.model.jpa.employee.payroll.EPayrollItemClazz;
import de.minerel.erp.service.model.jpa.employee.payroll.EPayrollItemUnit;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollItemType;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollMonthItem;
import de.minerel.erp.service.model.jpa.generic.EDayType;
import de.minerel.erp.service.service.calculator.wagetype.EWageType;
import de.minerel.erp.service.service.service.DateTimeHelperService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nonnull;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

@Getter
@ToString
@EqualsAndHashCode
@AllArgsConstructor(access = AccessLevel.PROTECTED)
public abstract class WageTypeCalculator
{

    @Nonnull
    @SuppressWarnings({
            "Guava", "MethodCanBeVariableArityMethod"
    })
    public static Predicate<PayrollMonthItem> DEDUCT_FROM_WAGE = payrollMonthItem -> {
        // A missing item type or a null flag counts as not deductible. Only an explicit TRUE
        // passes.
        final PayrollItemType payrollItemType = payrollMonthItem.getPayrollItemType();
        return null != payrollItemType && Objects.equals(payrollItemType.getFlagDeductFromWage(), Boolean.TRUE);
    };

    private final EWageType wageType;

    @Nonnull
    @SuppressWarnings("Guava")
    public abstract Iterable<WageTypeCalculationResult> calculate(@NonNull final PayrollMonthCalculationBucket payrollMonthCalculationBucket);

    /**
     * Signature: &lt;Iterable&lt;Attendance&gt; -&gt;
     * Iterable&lt;Attendance&gt;
     *
     * @param attendances input attendances
     * @return incoming attendances filtered by EAttendanceDayType.STANDARD and
     * EAttendanceDayType.BAD_WEATHER
     * @see #standardAttendances(Iterable)
     */
    @Nonnull
    @SuppressWarnings("Guava")
    protected Iterable<Attendance> workingAttendances(final Iterable<Attendance> attendances)
    {
        // The result lists all standard attendances before all bad-weather ones. It is not sorted
        // by date.
        final Iterable<Attendance> standardAttendances = standardAttendances(attendances);
        final Iterable<Attendance> badWeatherAttendances = badWeatherAttendances(attendances);
        return ImmutableList.<Attendance>builder()
                .addAll(standardAttendances)
                .addAll(badWeatherAttendances)
                .build();
    }

    /**
     * Signature: &lt;Iterable&lt;Attendance&gt; -&gt;
     * Iterable&lt;Attendance&gt;
     *
     * @param attendances input attendances
     * @return attendances filtered by EAttendanceDayType.BAD_WEATHER
     */
    @Nonnull
    @SuppressWarnings("Guava")
    public Iterable<Attendance> badWeatherAttendances(@NonNull final Iterable<Attendance> attendances)
    {
        return attendances(attendances, ImmutableSet.of(EAttendanceDayType.BAD_WEATHER));
    }

    /**
     * Signature: &lt;Iterable&lt;Attendance&gt; -&gt;
     * Iterable&lt;Attendance&gt;
     *
     * @param attendances input attendances
     * @return input attendances filtered by EAttendanceDayType.STANDARD
     */
    @Nonnull
    @SuppressWarnings("Guava")
    public Iterable<Attendance> standardAttendances(@NonNull final Iterable<Attendance> attendances)
    {
        return attendances(attendances, EAttendanceDayType.STANDARD);
    }

    /**
     * Signature: &lt;Iterable&lt;Attendance&gt; -&gt;
     * Iterable&lt;Attendance&gt;
     *
     * @param attendances input attendances
     * @return input attendances filtered by EAttendanceDayType.ON_DUTY
     */
    @Nonnull
    @SuppressWarnings("Guava")
    public Iterable<Attendance> onyDutyAttendances(@NonNull final Iterable<Attendance> attendances)
    {
        return attendances(attendances, EAttendanceDayType.ON_DUTY);
    }

    /**
     * Signature: &lt;Iterable&lt;Attendance&gt; -&gt;
     * Iterable&lt;Attendance&gt;
     *
     * @param attendances input attendances
     * @param dayType     filter type
     * @return incoming attendances filtered by day type
     * @see EDayType
     */
    @Nonnull
    @SuppressWarnings("Guava")
    public Iterable<Attendance> attendances(@NonNull final Iterable<Attendance> attendances,
                                            @NonNull final EDayType dayType)
    {
        // This overload compares getDayType, while the EAttendanceDayType overloads compare
        // getEmployeeDayType.
        return IterableHelper.stream(attendances)
                .filter(attendance -> dayType == attendance.getDayType())
                .collect(ImmutableList.toImmutableList());
    }

    /**
     * Signature: &lt;Iterable&lt;Attendance&gt; -&gt;
     * Iterable&lt;Attendance&gt;
     *
     * @param attendances       input attendances
     * @param attendanceDayType filter type
     * @return attendances filtered by employeeDayType
     * @see EAttendanceDayType
     */
    @Nonnull
    @SuppressWarnings("Guava")
    public static Iterable<Attendance> attendances(@NonNull final Iterable<Attendance> attendances,
                                                   @NonNull final EAttendanceDayType attendanceDayType)
    {
        return attendances(attendances, ImmutableSet.of(attendanceDayType));
    }

    /**
     * Signature: &lt;Iterable&lt;Attendance&gt; -&gt;
     * Iterable&lt;Attendance&gt;
     *
     * @param attendances        input attendances
     * @param attendanceDayTypes accepted attendance day types
     * @return attendances filtered by employeeDayType
     * @see EAttendanceDayType
     */
    @Nonnull
    @SuppressWarnings({
            "Guava", "MethodCanBeVariableArityMethod"
    })
    public static Iterable<Attendance> attendances(@NonNull final Iterable<Attendance> attendances,
                                                   @NonNull final Iterable<EAttendanceDayType> attendanceDayTypes)
    {
        // An attendance is kept if its employee day type is one of the accepted types. An empty
        // set of types yields an empty list.
        return IterableHelper.stream(attendances)
                .filter(attendance -> Iterables.contains(attendanceDayTypes, attendance.getEmployeeDayType()))
                .collect(ImmutableList.toImmutableList());
    }

    @Nonnull
    @SuppressWarnings({
            "ConstantConditions", "Guava"
    })
    protected Iterable<PayrollMonthItem> auxiliaryPaymentWithPayrollMonthType(@NonNull final Iterable<PayrollMonthItem> payrollMonthItems,
                                                                              @NonNull final PayrollItemType payrollItemType)
    {
        // Only auxiliary wages are considered, and of those only items whose payroll item type
        // equals the given one.
        final Iterable<PayrollMonthItem> incentivePayments = payrollMonthItems(payrollMonthItems, EPayrollItemClazz.AUXILIARY_WAGE);
        return IterableHelper.stream(incentivePayments)
                .filter(incentivePayment -> null != incentivePayment.getPayrollItemType())
                .filter(incentivePayment -> Objects.equals(incentivePayment.getPayrollItemType(), payrollItemType))
                .collect(ImmutableList.toImmutableList());
    }

    /**
     * Signature: &lt;Iterable&lt;PayrollMonthItem&gt; -&gt;
     * Iterable&lt;PayrollMonthItem&gt;
     *
     * @param payrollMonthItems input
     * @return auxiliary payments from input
     */
    @Nonnull
    @SuppressWarnings("Guava")
    protected static Iterable<PayrollMonthItem> auxiliaryWages(@NonNull final Iterable<PayrollMonthItem> payrollMonthItems)
    {
        return payrollMonthItems(payrollMonthItems, EPayrollItemClazz.AUXILIARY_WAGE);
    }

    /**
     * Signature: &lt;Iterable&lt;PayrollMonthItem&gt; -&gt;
     * Iterable&lt;PayrollMonthItem&gt;
     *
     * @param payrollMonthItems input
     * @return incentive payments from input
     */
    @Nonnull
    @SuppressWarnings("Guava")
    protected static Iterable<PayrollMonthItem> incentivePayment(@NonNull final Iterable<PayrollMonthItem> payrollMonthItems)
    {
        return payrollMonthItems(payrollMonthItems, EPayrollItemClazz.INCENTIVE_PAYMENT);
    }

    /**
     * Signature: &lt;Iterable&lt;PayrollMonthItem&gt; -&gt;
     * Iterable&lt;PayrollMonthItem&gt;
     *
     * @param payrollMonthItems input
     * @return wage account (payroll item of a wage account) from input
     */
    @Nonnull
    @SuppressWarnings("Guava")
    protected static Iterable<PayrollMonthItem> wageAccountPayment(@NonNull final Iterable<PayrollMonthItem> payrollMonthItems)
    {
        return payrollMonthItems(payrollMonthItems, EPayrollItemClazz.WAGE_ACCOUNT);
    }

    /**
     * Signature: &lt;Iterable&lt;PayrollMonthItem&gt; -&gt;
     * Iterable&lt;PayrollMonthItem&gt;
     *
     * @param payrollMonthItems input
     * @return auxiliary wages whose SBS value payroll item type has the incentive wage type
     */
    @Nonnull
    @SuppressWarnings({"Guava", "ConstantConditions"})
    protected static Iterable<PayrollMonthItem> auxiliaryMappedAsIncentivePayment(@NonNull final Iterable<PayrollMonthItem> payrollMonthItems)
    {
        // Items without a payroll item type or without an SBS value type are dropped before the
        // wage type is compared, so the chained getters cannot hit null.
        final Iterable<PayrollMonthItem> auxiliaryWages = payrollMonthItems(payrollMonthItems, EPayrollItemClazz.AUXILIARY_WAGE);
        return IterableHelper.stream(auxiliaryWages)
                .filter(auxiliaryWage -> null != auxiliaryWage.getPayrollItemType())
                .filter(auxiliaryWage -> null != auxiliaryWage.getPayrollItemType().getSbsValuePayrollItemType())
                .filter(auxiliaryWage -> Objects.equals(auxiliaryWage.getPayrollItemType().getSbsValuePayrollItemType()
                                .getWageType(),
                        EWageType.INCENTIVE_WAGE))
                .collect(ImmutableList.toImmutableList());
    }

    /**
     * Signature: &lt;Iterable&lt;PayrollMonthItem&gt; -&gt;
     * Iterable&lt;PayrollMonthItem&gt;
     *
     * @param payrollMonthItems input
     * @return payroll item with given item clazz from input
     */
    @Nonnull
    @SuppressWarnings({
            "Guava", "ConstantConditions"
    })
    protected static Iterable<PayrollMonthItem> payrollMonthItems(@NonNull final Iterable<PayrollMonthItem> payrollMonthItems,
                                                                  @NonNull final EPayrollItemClazz payrollItemClazz)
    {
        // Items are matched by identity against the clazz enum constant, so a null clazz never
        // matches.
        return IterableHelper.stream(payrollMonthItems)
                .filter(payrollMonthItem -> payrollItemClazz == payrollMonthItem.getPayrollItemClazz())
                .collect(ImmutableList.toImmutableList());
    }

    /**
     * @param payrollItemTypeByWageTypeNumber wage type number assigned to payroll
     *                                        item type (will return its
     *                                        description or an empty string)
     * @return a fixed wage type's description or an empty string
     */
    @Nonnull
    protected String description(@NonNull final Multimap<EWageType, PayrollItemType> payrollItemTypeByWageTypeNumber)
    {

        @Nonnull
        String description = "";
        // The wage type of this calculator is the lookup key. If there is no entry, or the entry's
        // collection is empty, the result stays an empty string.
        if (payrollItemTypeByWageTypeNumber.containsKey(
                wageType))
        {
            final Collection<PayrollItemType> payrollItemTypes = payrollItemTypeByWageTypeNumber.get(
                    wageType);
            if (!payrollItemTypes.isEmpty())
            {
                // When several payroll item types are mapped, the first one in the multimap's
                // iteration order supplies the description.
                final PayrollItemType payrollItemType = payrollItemTypes.iterator()
                        .next();
                description = payrollItemType.getDescription();
            }
        }
        return description;
    }

    @Nonnull
    protected static String firstDescription(@NonNull final Iterable<PayrollMonthItem> payrollMonthItems)
    {

        // The first item whose remarks are not blank wins, and its remarks are trimmed. If every
        // item is blank or the input is empty, the result is an empty string.
        for (final PayrollMonthItem payrollMonthItem : payrollMonthItems)
        {
            if (StringUtils.isNotBlank(payrollMonthItem.getRemarks()))
            {
                return StringUtils.trimToEmpty(payrollMonthItem.getRemarks());
            }
        }
        return "";
    }

    /**
     * The total wage is wageRatePerHour multiplied by hours, rounded half up
     * to a scale of 2.
     *
     * @param hours           working hours
     * @param wageRatePerHour fixed rate value for one hour
     * @return the effective total wage
     */
    @Nonnull
    protected static BigDecimal effectiveWageTotal(@NonNull final BigDecimal hours,
                                                   @NonNull final BigDecimal wageRatePerHour)
    {
        // The rounding happens after the multiplication. Example: 7.5 hours at 12.345 gives
        // 92.5875, which becomes 92.59.
        return wageRatePerHour
                .multiply(hours)
                .setScale(2, RoundingMode.HALF_UP);
    }

    @Nonnull
    @SuppressWarnings("Guava")
    protected static BigDecimal deductibleHours(@NonNull final Iterable<PayrollMonthItem> payrollMonthItems)
    {
        // sum all auxiliary wages with a value and category = hours and flag to deduct from wage is set
        final Iterable<PayrollMonthItem> auxiliaryWages = auxiliaryWages(payrollMonthItems);
        // An item counts only if it is an auxiliary wage, its payroll item type is set, its unit
        // is HOUR and its deduct-from-wage flag is TRUE.
        final Iterable<PayrollMonthItem> deductibleAuxiliaryWages = Streams.stream(auxiliaryWages)
                // a payroll item type must be set
                .filter(item -> null != item.getPayrollItemType())
                // the unit must be "hour" to have hours to deduct
                .filter(item -> Objects.equals(item.getPayrollItemType()
                        .getUnit(), EPayrollItemUnit.HOUR))
                .filter(DEDUCT_FROM_WAGE)
                .collect(ImmutableList.toImmutableList());
        // Null values are skipped. Zero is returned if nothing qualifies.
        return Streams.stream(deductibleAuxiliaryWages)
                .map(PayrollMonthItem::getValue)
                .filter(Objects::nonNull)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    @Nonnull
    protected static WageTypeCalculationResult groupedDetails(@NonNull final EWageType wageType,
                                                              @NonNull final AtomicInteger order,
                                                              @NonNull final LocalDate date,
                                                              @NonNull final PayrollItemType payrollItemType,
                                                              @NonNull final Pair<Range<LocalDate>, Iterable<Attendance>> groupedAttendance)
    {

        // The details value is the number of attendances in the group. For example, a range with 3
        // attendances gives details 3, and times, factor and value are 0.
        return groupedDetails(wageType,
                order,
                date,
                payrollItemType,
                groupedAttendance,
                attendances -> BigDecimal.valueOf(Iterables.size(attendances)),
                attendances -> BigDecimal.ZERO,
                attendances -> BigDecimal.ZERO,
                attendances -> BigDecimal.ZERO);
    }

    @Nonnull
    protected static WageTypeCalculationResult groupedDetails(@NonNull final EWageType wageType,
                                                              @NonNull final AtomicInteger order,
                                                              @NonNull final LocalDate date,
                                                              @NonNull final PayrollItemType payrollItemType,
                                                              @NonNull final Pair<Range<LocalDate>, Iterable<Attendance>> groupedAttendance,
                                                              @NonNull final Function<Iterable<Attendance>, BigDecimal> detailsFn,
                                                              @NonNull final Function<Iterable<Attendance>, BigDecimal> timesFn,
                                                              @NonNull final Function<Iterable<Attendance>, BigDecimal> factorFn,
                                                              @NonNull final Function<Iterable<Attendance>, BigDecimal> valueFn)
    {

        // This overload turns the correction factor off and supplies a zero correction function.
        return groupedDetails(wageType,
                order,
                date,
                payrollItemType,
                groupedAttendance,
                detailsFn,
                timesFn,
                factorFn,
                valueFn,
                false,
                attendances -> BigDecimal.ZERO);
    }

    @Nonnull
    protected static WageTypeCalculationResult groupedDetails(@NonNull final EWageType wageType,
                                                              @NonNull final AtomicInteger order,
                                                              @NonNull final LocalDate date,
                                                              @NonNull final PayrollItemType payrollItemType,
                                                              @NonNull final Pair<Range<LocalDate>, Iterable<Attendance>> groupedAttendance,
                                                              @NonNull final Function<Iterable<Attendance>, BigDecimal> detailsFn,
                                                              @NonNull final Function<Iterable<Attendance>, BigDecimal> timesFn,
                                                              @NonNull final Function<Iterable<Attendance>, BigDecimal> factorFn,
                                                              @NonNull final Function<Iterable<Attendance>, BigDecimal> valueFn,
                                                              final boolean correctionFactorEnabled,
                                                              @NonNull final Function<Iterable<Attendance>, BigDecimal> correctionFactorFn)
    {

        final Range<LocalDate> dateRange = groupedAttendance.getLeft();
        final Iterable<Attendance> relatedAttendances = groupedAttendance.getRight();

        // Both endpoints must be bounded, otherwise Guava throws. The ranges produced by group()
        // are always closed.
        final LocalDate start = dateRange.lowerEndpoint();
        final LocalDate end = dateRange.upperEndpoint();

        // set the days range as a text description
        final String startAsString = DateTimeHelperService.germanDate(start);
        final String endAsString = DateTimeHelperService.germanDate(end);
        final String dateRangeAsString = String.format("%s-%s Tage: ", startAsString, endAsString);

        // Each function is applied once to the whole group, so it receives every attendance of the
        // range together.
        final BigDecimal detailsValue = detailsFn.apply(relatedAttendances);
        final BigDecimal timesValue = timesFn.apply(relatedAttendances);
        final BigDecimal factorValue = factorFn.apply(relatedAttendances);
        final BigDecimal valueValue = valueFn.apply(relatedAttendances);
        final BigDecimal correctionFactor = correctionFactorFn.apply(relatedAttendances);

        // getAndIncrement gives every result the next sequence number from the shared counter.
        // Callers pass the same counter so grouped and ungrouped rows stay in one ordering.
        return WageTypeCalculationResult.of(wageType,
                payrollItemType,
                date,
                EWageTypeCalculationResultType.DETAIL_GROUPED,
                order.getAndIncrement(),
                dateRangeAsString,
                detailsValue,
                timesValue,
                factorValue,
                valueValue,
                "",
                correctionFactorEnabled,
                correctionFactor);
    }

    @Nonnull
    @SuppressWarnings("Guava")
    protected static Iterable<WageTypeCalculationResult> ungroupedDetails(@NonNull final EWageType wageType,
                                                                          @NonNull final AtomicInteger order,
                                                                          @NonNull final PayrollItemType payrollItemType,
                                                                          @NonNull final Pair<Range<LocalDate>, Iterable<Attendance>> groupedAttendance,
                                                                          @NonNull final Function<Attendance, BigDecimal> detailsFn,
                                                                          @NonNull final Function<Attendance, BigDecimal> timesFn,
                                                                          @NonNull final Function<Attendance, BigDecimal> factorFn,
                                                                          @NonNull final Function<Attendance, BigDecimal> valueFn,
                                                                          final boolean correctionFactorEnabled,
                                                                          @NonNull final Function<Attendance, BigDecimal> correctionFactorFn)
    {

        // Only the attendances are used. The range on the left is ignored because each row takes
        // its date from its own attendance.
        final Iterable<Attendance> relatedAttendances = groupedAttendance.getRight();
        final ImmutableList.Builder<WageTypeCalculationResult> ungroupedDetailsBuilder = ImmutableList.builder();

        // the value calculation will take place per attendance item
        relatedAttendances.forEach(relatedAttendance ->
        {

            final LocalDate date = relatedAttendance.getDate();

            final String dateAsString = DateTimeHelperService.germanDate(date);
            // The label holds only the single date, unlike the grouped label, which shows the
            // start and end of the range.
            final String dateRangeAsString = String.format("%s", dateAsString);

            final BigDecimal detailsValue = detailsFn.apply(relatedAttendance);
            final BigDecimal timesValue = timesFn.apply(relatedAttendance);
            final BigDecimal factorValue = factorFn.apply(relatedAttendance);
            final BigDecimal valueValue = valueFn.apply(relatedAttendance);
            final BigDecimal correctionFactor = correctionFactorFn.apply(relatedAttendance);

            // A null cost bearer becomes an empty string.
            final String costBearer = StringUtils.trimToEmpty(relatedAttendance.getCostBearer());

            // One DETAIL_UNGROUPED result is produced per attendance, numbered in the order the
            // attendances are iterated.
            final WageTypeCalculationResult result = WageTypeCalculationResult.of(wageType,
                    payrollItemType,
                    date,
                    EWageTypeCalculationResultType.DETAIL_UNGROUPED,
                    order.getAndIncrement(),
                    dateRangeAsString,
                    detailsValue,
                    timesValue,
                    factorValue,
                    valueValue,
                    costBearer,
                    correctionFactorEnabled,
                    correctionFactor);

            ungroupedDetailsBuilder.add(result);
        });

        return ungroupedDetailsBuilder.build();
    }

    /**
     * Groups incoming attendances into successive attendances, the return value
     * can be: attendance list 1: day 1, 2, 3, 7, 9, 10 output 1: day 1-3, 7,
     * 9-10
     *
     * @param attendances input attendances
     * @return a list of range and attendance pairs
     */
    @Nonnull
    @VisibleForTesting
    @SuppressWarnings("Guava")
    static Iterable<Pair<Range<LocalDate>, Iterable<Attendance>>> group(@NonNull final Iterable<Attendance> attendances)
    {

        // optimal scenario:
        // 1: day 1, 2, 3
        // less optimal scenario where consideration must be taken account
        // 1: day 1, 2, 3, 7, 9, 10

        // the builder for the ranges of consecutive attendances
        final ImmutableList.Builder<Pair<Range<LocalDate>, Iterable<Attendance>>> groupedAttendancesBuilder =
                ImmutableList.builder();

        // Sorting is what makes the run detection below work, and it also guarantees start is
        // never after end, which Range.closed requires. A null date makes the comparator throw.
        // Attendances that share a date keep their input order.
        final List<Attendance> attendancesSorted =
                ImmutableList.sortedCopyOf(
                        Comparator.comparing(Attendance::getDate),
                        attendances
                );

        // nothing to group if no attendances are provided
        if (!attendancesSorted.isEmpty())
        {
            // when consecutive days are found add them all to this list
            // collection
            List<Attendance> currentAttendances = Lists.newArrayList();

            // "start" is the first day of the current consecutive range,
            // "end" is the last day found so far within that range
            LocalDate start = null;
            LocalDate end = null;

            // a consecutive range counter is to count the expected elapsed
            // range day
            int currentDays = 1;

            // A date that repeats the current start's day never matches the expected date, so it
            // closes the current range and opens a new one. Two attendances on the same day
            // therefore end up in separate groups.
            for (final Attendance attendance : attendancesSorted)
            {
                final LocalDate expectedDate;

                // current date from iterable of attendances
                final LocalDate currentDate = attendance.getDate();

                // first iteration must be captured
                if (null == start)
                {
                    // set "start" to expected increment
                    start = currentDate;
                    // "end" is then set to current date (start==end on non
                    // consecutive ranges)
                    end = currentDate;

                    // the first attendance can be added since "start" is
                    // defined
                    currentAttendances.add(attendance);

                    // . . . and the next iteration can be continued, a break
                    // will provide the definition of a given consecutive range
                    continue;
                }

                // the first iteration is over: "start" is now a full blown date
                // for a consecutive attendance range

                // the start date plus the currentDays value will generate the
                // expected day increment
                expectedDate = start.plusDays(currentDays++);

                // when first date plus expected increments of counter is
                // currentDate then add this attendance to the current
                // attendances container
                if (expectedDate.isEqual(currentDate))
                {
                    currentAttendances.add(attendance);

                    // the end value is changed to the current date which is in
                    // the expected day increment
                    end = currentDate;
                }
                // expectation failed
                else
                {
                    // create range from start to end (see above for details)
                    final Range<LocalDate> dateRange = Range.closed(start, end);

                    // store it as start/end range and iterable of attendances
                    groupedAttendancesBuilder.add(Pair.of(dateRange, ImmutableList.copyOf(currentAttendances)));

                    // start/end with new expected consecutive day
                    start = currentDate;
                    // The counter goes back to 1 because the next expected date is one day after
                    // the new start.
                    end = currentDate;

                    // reset current consecutive days collection container
                    currentAttendances.clear();

                    // add current attendance to this collection container
                    currentAttendances.add(attendance);

                    // reset consecutive days range counter
                    currentDays = 1;
                }
            }

            // store last available consecutive day range and collection of
            // attendances of iterable
            final Range<LocalDate> dateRange = Range.closed(start, end);
            // The loop only emits a range when it hits a gap, so the last open range has to be
            // emitted here. This point is reached only for non-empty input, so start and end are
            // set.
            groupedAttendancesBuilder.add(Pair.of(dateRange, ImmutableList.copyOf(currentAttendances)));
        }

        // Empty input gives an empty list. For days 1, 2, 3, 7, 9 and 10 the result is [1-3],
        // [7-7] and [9-10], each paired with a copy of its attendances.
        return groupedAttendancesBuilder.build();
    }

}
