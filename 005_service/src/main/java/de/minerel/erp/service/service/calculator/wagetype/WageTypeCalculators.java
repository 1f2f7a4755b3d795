/*
 * Computes all wage results of one payroll month by handing each given payroll item type to the
 * calculator registered for that type's wage type. Several inputs are gathered once per call and
 * shared by every item type: the month's items grouped by item type, the incentive items assigned
 * to the user for the accounting month, and the squad leader attendances. For each item type,
 * these inputs are wrapped with that type into a PayrollMonthCalculationBucket. The results of all
 * calculators are concatenated and then sorted by WageTypeCalculationResultComparator.
 * summarizedWage runs the whole calculation again and adds up the values of all results.
 */
package de.minerel.erp.service.service.calculator.wagetype;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Multimap;

import de.lanneria.common.helper.IterableHelper;
import de.minerel.erp.service.helper.MapsHelper;
import de.minerel.erp.service.helper.comparator.WageTypeCalculationResultComparator;
import de.minerel.erp.service.model.internal.employee.payroll.WageTypeCalculationResult;
import de.minerel.erp.service.model.internal.payroll.PayrollMonthCalculationBucket;
import de.minerel.erp.service.model.jpa.employee.attendance.Attendance;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollItemType;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollMonth;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollMonthItem;
import de.minerel.erp.service.model.jpa.user.User;
import de.minerel.erp.service.service.calculator.wagetype.calculator.WageTypeCalculator;
import de.minerel.erp.service.service.handler.AttendanceHandler;
import de.minerel.erp.service.service.handler.PayrollMonthItemHandler;

import java.math.BigDecimal;
import java.time.YearMonth;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WageTypeCalculators
{

    private final AttendanceHandler attendanceHandler;

    private final PayrollMonthItemHandler payrollMonthItemHandler;

    /**
     * Keyed by the wage type each injected calculator reports about itself. Lookups into this map
     * have no fallback.
     */
    private final Map<EWageType, WageTypeCalculator> wageTypeCalculatorsByWageType;

    @Autowired
    public WageTypeCalculators( final AttendanceHandler attendanceHandler,
                                final PayrollMonthItemHandler payrollMonthItemHandler,
                                final List<WageTypeCalculator> wageTypeCalculators )
    {
        this.attendanceHandler = attendanceHandler;
        this.payrollMonthItemHandler = payrollMonthItemHandler;
        this.wageTypeCalculatorsByWageType = MapsHelper.mapFirst( wageTypeCalculators,
                                                                  WageTypeCalculator::getWageType );
    }

    @Nonnull
    public Iterable<WageTypeCalculationResult> calculate( @NonNull final PayrollMonth payrollMonth,
                                                          @NonNull final Iterable<PayrollItemType> allPayrollItemTypes )
    {
        final User user = payrollMonth.getUser();
        // Reducing the accounting month to a YearMonth drops any day part, so the incentive query
        // covers the whole month.
        final YearMonth accountingMonth = YearMonth.from( payrollMonth.getAccountingMonth() );
        final Iterable<PayrollMonthItem> payrollMonthItems = payrollMonth.getPayrollMonthItems();

        // Items without a payroll item type are removed because they would have no key in the
        // grouping below. Collecting into a list also lets the items be iterated again during
        // grouping.
        final Iterable<PayrollMonthItem> safePayrollMonthItems = IterableHelper.stream( payrollMonthItems )
                                                                               .filter( item -> null != item.getPayrollItemType() )
                                                                               .collect( ImmutableList.toImmutableList() );

        // A multimap keeps every item when several share one item type. Each bucket receives this
        // whole grouping, not just the slice for its own type.
        final Multimap<PayrollItemType, PayrollMonthItem> payrollMonthItemsByPayrollItemType = MapsHelper.map( safePayrollMonthItems,
                                                                                                              PayrollMonthItem::getPayrollItemType,
                                                                                                              item -> item );

        // Prämienzuweisungen für den Benutzer im Abrechnungsmonat
        final Iterable<PayrollMonthItem> incentivePayrollMonthItems = payrollMonthItemHandler.incentiveWagesAssignedToPayroll( user,
                                                                                                                               accountingMonth );

        // Loaded once outside the loop, so every bucket shares the same attendance list and no
        // query repeats per item type.
        final Iterable<Attendance> squadLeaderAttendances = attendanceHandler.findSquadLeaderAttendances( payrollMonth );

        final ImmutableList.Builder<WageTypeCalculationResult> allResultsBuilder = ImmutableList.builder();

        // Each item type yields its own bucket and calculator run. Two item types with the same
        // wage type therefore run that calculator twice, each time with its own item type.
        for ( final PayrollItemType allPayrollItemType : allPayrollItemTypes )
        {
            final EWageType wageType = allPayrollItemType.getWageType();

            // Every wage type that appears in the input must have a registered calculator.
            // Otherwise this lookup returns null, and the calculate call below throws a
            // NullPointerException.
            final WageTypeCalculator wageTypeCalculator = wageTypeCalculatorsByWageType.get( wageType );

            final PayrollMonthCalculationBucket bucket = PayrollMonthCalculationBucket.of( payrollMonth,
                                                                                           allPayrollItemType,
                                                                                           payrollMonthItemsByPayrollItemType,
                                                                                           squadLeaderAttendances,
                                                                                           incentivePayrollMonthItems );

            final Iterable<WageTypeCalculationResult> calculationResults = wageTypeCalculator.calculate( bucket );

            allResultsBuilder.addAll( calculationResults );
        }

        final Iterable<WageTypeCalculationResult> allResults = allResultsBuilder.build();
        // Guava's sortedCopyOf sorts stably, so results that compare as equal keep the order of
        // the item types they came from.
        return ImmutableList.sortedCopyOf( WageTypeCalculationResultComparator.INSTANCE, allResults );
    }


    /**
     * Every call reruns calculate, including the handler queries for incentive items and squad
     * leader attendances.
     */
    @Nonnull
    public BigDecimal summarizedWage( @NonNull final PayrollMonth payrollMonth,
                                      @NonNull final Iterable<PayrollItemType> allPayrollItemTypes )
    {
        final Iterable<WageTypeCalculationResult> calculate = calculate( payrollMonth, allPayrollItemTypes );

        // Incentive results and all other results are summed separately and then added together,
        // so the total equals the sum of every result value. For example, incentive 120.00 plus
        // others 80.50 and 15 gives 215.50.
        final BigDecimal incentiveWage = IterableHelper.stream( calculate )
                                                       .filter( item -> EWageType.INCENTIVE_WAGE == item.getWageCalculation() )
                                                       .map( WageTypeCalculationResult::getValue )
                                                       .reduce( BigDecimal.ZERO, BigDecimal::add );

        final BigDecimal otherWage = IterableHelper.stream( calculate )
                                                   .filter( item -> EWageType.INCENTIVE_WAGE != item.getWageCalculation() )
                                                   .map( WageTypeCalculationResult::getValue )
                                                   .reduce( BigDecimal.ZERO, BigDecimal::add );

        // BigDecimal.add keeps the larger scale of the two partial sums, so no rounding happens
        // here.
        return incentiveWage.add( otherWage );
    }
}
