package de.minerel.erp.service.model.internal.employee.payroll;

import de.minerel.erp.service.model.jpa.employee.payroll.PayrollMonth;

import lombok.Getter;
import lombok.NonNull;

/**
 * Wraps the payroll month to be reset; getters only, so it stays unchanged once built.
 */
@Getter
public class PayrollMonthResetBucket {

    @NonNull
    private final PayrollMonth payrollMonth;

    /**
     * @param payrollMonth must not be null
     */
    private PayrollMonthResetBucket(@NonNull final PayrollMonth payrollMonth) {
        this.payrollMonth = payrollMonth;
    }

    /**
     * @param payrollMonth must not be null
     * @return the newly created instance
     */
    public static PayrollMonthResetBucket of(@NonNull final PayrollMonth payrollMonth) {
        // Only public way to build an instance because the constructor is private.
        return (new PayrollMonthResetBucket(
                payrollMonth
        ));
    }
}
