package de.minerel.erp.common.request.employee.payroll;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Concrete update form of the payroll item, adding no fields.
 */
@Schema(description = "Payroll Item Details")
public class PayrollItemUpdateItem extends PayrollItemModificationItem {
}
