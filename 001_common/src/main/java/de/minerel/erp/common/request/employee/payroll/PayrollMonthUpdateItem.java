/*
 * Has the modification item's fields unchanged, under its own type for update payloads.
 */
package de.minerel.erp.common.request.employee.payroll;

public class PayrollMonthUpdateItem extends PayrollMonthModificationItem {

}
