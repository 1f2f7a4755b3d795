/*
 * Getter-only view exposing payroll month id, cost center, user id, contract id.
 */
package de.minerel.erp.service.model.internal.payroll;

public interface IAggregatedPayrollUser {

    Long getPayrollMonthId();

    String getCostCenter();

    Long getUserId();

    Long getContractId();

}
