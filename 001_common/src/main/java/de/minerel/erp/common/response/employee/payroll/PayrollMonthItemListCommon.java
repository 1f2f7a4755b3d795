/*
 * Wraps payroll month items in the ListCommon response shape; WagesAssignedToPayrollCommon uses it
 * for both incentive and wage account wages.
 */
package de.minerel.erp.common.response.employee.payroll;

import de.lanneria.common.response.ListCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema(description = "List of Payroll Month Items")
public class PayrollMonthItemListCommon extends ListCommon<PayrollMonthItemCommon> {

    /**
     * Private and never called in code, hence the suppressed warning.
     */
    @SuppressWarnings("unused")
    private PayrollMonthItemListCommon() {
    }

    public PayrollMonthItemListCommon(final int size, final List<PayrollMonthItemCommon> items) {
        super(size, items);
    }
}
