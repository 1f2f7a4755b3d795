/*
 * Wraps the per-labor-union-contract payroll month statistics in the ListCommon response shape;
 * PayrollMonthPageCommon carries it next to the per-cost-center statistics.
 */
package de.minerel.erp.common.response.employee.payroll;

import de.lanneria.common.response.ListCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema(description = "Payroll Month Statistics per Labor Union Contract")
public class PayrollMonthLaborUnionContractStatisticsCommon extends ListCommon<PayrollMonthLaborUnionContractStatisticCommon> {

    public PayrollMonthLaborUnionContractStatisticsCommon() {
        super();
    }

    /**
     * Count and items go to ListCommon unchanged.
     */
    public PayrollMonthLaborUnionContractStatisticsCommon(final int size, final List<PayrollMonthLaborUnionContractStatisticCommon> items) {
        super(size, items);
    }
}
