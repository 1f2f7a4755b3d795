/*
 * Immutable row from a wage type calculator; Lombok's of takes all thirteen fields, and the
 * shorter of fills in the SBS correction values.
 */
package de.minerel.erp.service.model.internal.employee.payroll;

import de.minerel.erp.service.model.jpa.employee.payroll.PayrollItemType;
import de.minerel.erp.service.service.calculator.wagetype.EWageType;

import java.math.BigDecimal;
import java.time.LocalDate;

import javax.annotation.Nonnull;

import lombok.AllArgsConstructor;
import lombok.Value;

/**
 * One row computed by a wage type calculator for a payroll item type: an aggregation row or a
 * detail row, with times x factor = value.
 */
@Value
@AllArgsConstructor(staticName = "of")
public class WageTypeCalculationResult {

    /**
     * No field is null-checked; of passes every argument through unchanged.
     */
    EWageType wageCalculation;
    PayrollItemType payrollItemType;
    LocalDate date;
    EWageTypeCalculationResultType wageTypeCalculationResultType;
    int order;
    String description;
    BigDecimal descriptionValue;
    /**
     * By the rule above, times 8 and factor 12.50 go with value 100.00; value is passed in, and
     * nothing here multiplies or checks it.
     */
    BigDecimal times;
    BigDecimal factor;
    BigDecimal value;
    String costBearer;
    boolean sbsCorrectionFactorEnabled;
    BigDecimal sbsCorrectionFactor;

    /**
     * A result without SBS correction of its times.
     */
    @Nonnull
    public static WageTypeCalculationResult of(final EWageType wageCalculation, final PayrollItemType payrollItemType,
                                               final LocalDate date, final EWageTypeCalculationResultType wageTypeCalculationResultType,
                                               final int order, final String description, final BigDecimal descriptionValue,
                                               final BigDecimal times, final BigDecimal factor, final BigDecimal value,
                                               final String costBearer) {
        // Delegates to the generated thirteen-argument of with sbsCorrectionFactorEnabled false
        // and sbsCorrectionFactor BigDecimal.ZERO, so rows built here carry a non-null correction
        // factor.
        return of(wageCalculation, payrollItemType, date, wageTypeCalculationResultType, order, description, descriptionValue,
                  times, factor, value, costBearer, false, BigDecimal.ZERO);
    }
}
