package de.minerel.erp.service.model.internal.employee.payroll;

import java.math.BigDecimal;

import javax.annotation.Nonnull;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.ToString;

/**
 * Statistic keyed by a long id; equality and toString include the superclass fields.
 */
@Data
@NoArgsConstructor
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class PayrollMonthLaborUnionContractStatistic extends PayrollMonthStatistic<Long> {

    /**
     * @param name      must not be null
     * @param percent   must not be null
     */
    private PayrollMonthLaborUnionContractStatistic(final long id, @NonNull final String name,
                                                   final int expected, final int available, @NonNull final BigDecimal percent) {
        // All values are passed straight to the superclass; expected and available are not checked
        // against each other or against percent.
        super(
                id,
                name,
                expected,
                available,
                percent
        );
    }

    /**
     * @param name      must not be null
     * @param percent   must not be null
     * @return the newly created instance
     */
    @Nonnull
    public static PayrollMonthLaborUnionContractStatistic of(final long id, @NonNull final String name,
                                                                   final int expected, final int available, @NonNull final BigDecimal percent) {
        // Only public way to build a filled instance; the no-args constructor leaves fields unset.
        return (new PayrollMonthLaborUnionContractStatistic(
                        id,
                        name,
                        expected,
                        available,
                        percent
                )
        );
    }

}
