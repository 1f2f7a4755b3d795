/*
 * Getter-only view exposing attendance id, user id, origin and last origin.
 */
package de.minerel.erp.service.model.internal.payroll;

public interface IAggregatedAttendanceUser {

    Long getAttendanceId();

    Long getUserId();

    Long getOrigin();

    Long getLastOrigin();

}
