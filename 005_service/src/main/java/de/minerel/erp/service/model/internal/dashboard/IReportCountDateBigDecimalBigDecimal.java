/*
 * Read-only view of a report row pairing a date label with two decimal values.
 */
package de.minerel.erp.service.model.internal.dashboard;

import java.math.BigDecimal;
import java.time.LocalDate;

public interface IReportCountDateBigDecimalBigDecimal
{
    LocalDate getLabel();
    BigDecimal getValue1();
    BigDecimal getValue2();
}
