/*
 * Binds BeforeChangeValidator to an Iterable of AttendanceUpdateBucket, so each subclass checks a
 * whole batch of attendance updates in one call.
 */
package de.minerel.erp.service.service.validator.payroll;

import de.minerel.erp.service.model.internal.employee.payroll.AttendanceUpdateBucket;
import de.minerel.erp.service.service.validator.BeforeChangeValidator;

public abstract class AttendanceBeforeMergeValidator extends BeforeChangeValidator<Iterable<AttendanceUpdateBucket>> {
}
