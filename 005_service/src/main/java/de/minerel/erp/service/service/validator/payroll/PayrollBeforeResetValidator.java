/*
 * Binds BeforeChangeValidator to a PayrollMonthResetBucket; it declares no members, so it only
 * narrows the checked input type.
 */
package de.minerel.erp.service.service.validator.payroll;

import de.minerel.erp.service.model.internal.employee.payroll.PayrollMonthResetBucket;
import de.minerel.erp.service.service.validator.BeforeChangeValidator;

public abstract class PayrollBeforeResetValidator extends BeforeChangeValidator<PayrollMonthResetBucket> {
}
