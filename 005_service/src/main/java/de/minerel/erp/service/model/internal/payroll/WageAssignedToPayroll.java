/*
 * Declares an empty payroll model type with no fields or behavior.
 */
package de.minerel.erp.service.model.internal.payroll;

public class WageAssignedToPayroll {

}
