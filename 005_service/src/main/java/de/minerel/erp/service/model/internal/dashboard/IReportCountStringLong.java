/*
 * Read-only view of a report row pairing a text label with a count.
 */
package de.minerel.erp.service.model.internal.dashboard;

public interface IReportCountStringLong
{
    String getLabel();
    Long getAmount();
}
