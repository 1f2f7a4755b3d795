/*
 * Reuses the update item's fields unchanged as the payroll month update request body.
 */
package de.minerel.erp.common.request.employee.payroll;

public class PayrollMonthUpdateRequest extends PayrollMonthUpdateItem {

}
