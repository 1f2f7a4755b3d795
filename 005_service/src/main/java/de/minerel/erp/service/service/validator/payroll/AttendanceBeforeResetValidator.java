/*
 * Binds BeforeChangeValidator to a single AttendanceResetBucket; the reset validators below extend
 * it and check one attendance per call.
 */
package de.minerel.erp.service.service.validator.payroll;

import de.minerel.erp.service.model.internal.employee.payroll.AttendanceResetBucket;
import de.minerel.erp.service.service.validator.BeforeChangeValidator;

public abstract class AttendanceBeforeResetValidator extends BeforeChangeValidator<AttendanceResetBucket> {
}
