/*
 * Wraps the per-cost-center payroll month statistics in the ListCommon response shape;
 * PayrollMonthPageCommon carries one of these beside its page of months.
 */
package de.minerel.erp.common.response.employee.payroll;

import de.lanneria.common.response.ListCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema(description = "Payroll Month Statistics per Cost Center")
public class PayrollMonthBusinessUnitStatisticsCommon extends ListCommon<PayrollMonthBusinessUnitStatisticCommon> {

    public PayrollMonthBusinessUnitStatisticsCommon() {
        super();
    }

    /**
     * Count and items go to ListCommon unchanged.
     */
    public PayrollMonthBusinessUnitStatisticsCommon(final int size, final List<PayrollMonthBusinessUnitStatisticCommon> items) {
        super(size, items);
    }
}
