/*
 * Wraps payroll month autocomplete items in the ListCommon response shape. Both constructors are
 * public, so an instance can also be created without items.
 */
package de.minerel.erp.common.response.employee.payroll;

import de.lanneria.common.response.ListCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema(description = "Payroll Month Autocomplete Items")
public class PayrollMonthAutocompleteItemListCommon extends ListCommon<PayrollMonthAutocompleteItemCommon> {

    public PayrollMonthAutocompleteItemListCommon() {
        super();
    }

    /**
     * Count and items go to ListCommon unchanged.
     */
    public PayrollMonthAutocompleteItemListCommon(final int size, final List<PayrollMonthAutocompleteItemCommon> items) {
        super(size, items);
    }
}
