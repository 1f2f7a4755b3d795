/*
 * Orders wage type calculation results first by the sequential number of their payroll item type,
 * then by each result's own order value. Only INSTANCE can be used, because the constructor is
 * private.
 */
package de.minerel.erp.service.helper.comparator;

import com.google.common.collect.Ordering;
import com.google.common.primitives.Ints;

import de.minerel.erp.service.model.internal.employee.payroll.WageTypeCalculationResult;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollItemType;

import java.util.Comparator;

import javax.annotation.Nonnull;

public class WageTypeCalculationResultComparator implements Comparator<WageTypeCalculationResult> {

    @Nonnull
    public static final WageTypeCalculationResultComparator INSTANCE = new WageTypeCalculationResultComparator();

    @Override
    public int compare(final WageTypeCalculationResult l, final WageTypeCalculationResult r) {
        // 1) PayrollItemType::sequentialNumber
        final PayrollItemType payrollItemTypeL = l.getPayrollItemType();
        final PayrollItemType payrollItemTypeR = r.getPayrollItemType();
        final Integer leftPITOrder = payrollItemTypeL.getSequentialNumber();
        final Integer rightPITOrder = payrollItemTypeR.getSequentialNumber();
        // Null sequence numbers go after all non-null ones. For example, comparing 3 with null
        // gives a negative result, and two nulls tie, so getOrder decides.
        final int compare1st = Ordering.natural().nullsLast().compare(leftPITOrder, rightPITOrder);

        if (0 != compare1st) {
            return compare1st;
        }

        // 2) WTCR::order
        return Ints.compare(l.getOrder(), r.getOrder());
    }


    /**
     * Private, so INSTANCE is the only way to obtain this comparator.
     */
    private WageTypeCalculationResultComparator() {
    }

}
