/*
 * Wraps payroll month item groups in the ListCommon response shape; the groups themselves nest
 * further through their children.
 */
package de.minerel.erp.common.response.employee.payroll;

import de.lanneria.common.response.ListCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema(description = "Grouped Payroll Month Items")
public class PayrollMonthItemGroupListCommon extends ListCommon<PayrollMonthItemGroupCommon> {

    public PayrollMonthItemGroupListCommon() {
        super();
    }

    /**
     * Count and items go to ListCommon unchanged.
     */
    public PayrollMonthItemGroupListCommon(final int size, final List<PayrollMonthItemGroupCommon> items) {
        super(size, items);
    }
}
