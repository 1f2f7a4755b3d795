/*
 * Mutable holder pairing a reference date with two optional decimal values. Lombok @Data supplies
 * accessors, equals, hashCode and toString, and the no-argument constructor leaves every field
 * null until set.
 */
package de.minerel.erp.service.model.internal.dashboard;

import java.math.BigDecimal;
import java.time.LocalDate;

import javax.annotation.Nullable;

import lombok.Data;

/**
 * a utility class holding a date & two values
 */
@SuppressWarnings("FieldMayBeFinal")
@Data
public class ReportDateBigDecimalBigDecimal
{
    LocalDate referenceDate;
    @Nullable
    BigDecimal value1;
    @Nullable
    BigDecimal value2;

    public ReportDateBigDecimalBigDecimal()
    {
    }

    public ReportDateBigDecimalBigDecimal(final LocalDate referenceDate, @Nullable final BigDecimal value1, @Nullable final BigDecimal value2)
    {
        this.referenceDate = referenceDate;
        this.value1 = value1;
        this.value2 = value2;
    }
}
