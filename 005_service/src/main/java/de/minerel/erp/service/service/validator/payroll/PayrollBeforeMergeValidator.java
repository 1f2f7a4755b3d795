/*
 * Binds BeforeChangeValidator to a PayrollMonthUpdateBucket, the input from which
 * PayrollBadWeatherMandatoryValuesValidator reads its attendance updates.
 */
package de.minerel.erp.service.service.validator.payroll;

import de.minerel.erp.service.model.internal.employee.payroll.PayrollMonthUpdateBucket;
import de.minerel.erp.service.service.validator.BeforeChangeValidator;

public abstract class PayrollBeforeMergeValidator extends BeforeChangeValidator<PayrollMonthUpdateBucket> {
}
