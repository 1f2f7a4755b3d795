/*
 * Mutable pair of a reference date and a value that may be null.
 */
package de.minerel.erp.service.model.internal.dashboard;

import java.math.BigDecimal;
import java.time.LocalDate;

import javax.annotation.Nullable;

import lombok.Data;

/**
 * a utility class holding a date & a value
 */
@Data
public class ReportDateBigDecimal
{
    LocalDate referenceDate;
    @Nullable
    BigDecimal value;

    public ReportDateBigDecimal(final LocalDate referenceDate, @Nullable final BigDecimal value)
    {
        this.referenceDate = referenceDate;
        this.value = value;
    }
}
