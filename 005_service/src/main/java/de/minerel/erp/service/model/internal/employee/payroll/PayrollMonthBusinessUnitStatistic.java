/*
 * Payroll month statistic whose generic id is a business unit's cost center; of is the public way
 * to build one and getCostCenter reads the id back.
 */
package de.minerel.erp.service.model.internal.employee.payroll;

import java.math.BigDecimal;

import javax.annotation.Nonnull;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.ToString;

/**
 * Statistic keyed by the cost center of a business unit.
 */
@Data
@NoArgsConstructor
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class PayrollMonthBusinessUnitStatistic extends PayrollMonthStatistic<String> {

    /**
     * Private, so callers go through of; Lombok throws NullPointerException for a null cost
     * center, name or percent.
     */
    private PayrollMonthBusinessUnitStatistic(@NonNull final String costCenter, @NonNull final String name,
                                              final int expected, final int available, @NonNull final BigDecimal percent) {
        // Percent is stored as given and not derived from expected and available.
        super(costCenter, name, expected, available, percent);
    }

    @Nonnull
    public static PayrollMonthBusinessUnitStatistic of(@NonNull final String costCenter, @NonNull final String name,
                                                       final int expected, final int available, @NonNull final BigDecimal percent) {
        return new PayrollMonthBusinessUnitStatistic(costCenter, name, expected, available, percent);
    }

    @Nonnull
    public String getCostCenter() {
        // No own field exists: the cost center is the inherited id, so of("4711", "North", 10, 7,
        // percent) gives getCostCenter() "4711".
        return getId();
    }
}
