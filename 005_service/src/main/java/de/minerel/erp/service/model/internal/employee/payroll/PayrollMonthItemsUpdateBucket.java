package de.minerel.erp.service.model.internal.employee.payroll;

import de.minerel.erp.service.model.jpa.employee.payroll.EPayrollItemClazz;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollMonthItem;

import lombok.Data;
import lombok.NonNull;

/**
 * Groups the existing month items and the per-item update buckets for one payroll item class.
 */
@Data
public class PayrollMonthItemsUpdateBucket {

    @NonNull
    private final EPayrollItemClazz payrollItemClazz;
    /**
     * Stored as given without copying, so later changes to the passed collections show through
     * this bucket.
     */
    @NonNull
    private final Iterable<PayrollMonthItem> payrollMonthItems;
    @NonNull
    private final Iterable<PayrollMonthItemUpdateBucket> payrollMonthItemUpdateBuckets;

    /**
     * @param payrollItemClazz             must not be null
     * @param payrollMonthItems            must not be null
     * @param payrollMonthItemUpdateBuckets must not be null
     */
    private PayrollMonthItemsUpdateBucket(@NonNull final EPayrollItemClazz payrollItemClazz,
                                          @NonNull final Iterable<PayrollMonthItem> payrollMonthItems,
                                          @NonNull final Iterable<PayrollMonthItemUpdateBucket> payrollMonthItemUpdateBuckets) {
        this.payrollItemClazz = payrollItemClazz;
        this.payrollMonthItems = payrollMonthItems;
        this.payrollMonthItemUpdateBuckets = payrollMonthItemUpdateBuckets;
    }

    /**
     * @param payrollItemClazz             must not be null
     * @param payrollMonthItems            must not be null
     * @param payrollMonthItemUpdateBuckets must not be null
     * @return the newly created instance
     */
    public static PayrollMonthItemsUpdateBucket of(@NonNull final EPayrollItemClazz payrollItemClazz,
                                                   @NonNull final Iterable<PayrollMonthItem> payrollMonthItems,
                                                   @NonNull final Iterable<PayrollMonthItemUpdateBucket> payrollMonthItemUpdateBuckets) {
        // Only public way to build an instance because the constructor is private.
        return (new PayrollMonthItemsUpdateBucket(
                payrollItemClazz,
                payrollMonthItems,
                payrollMonthItemUpdateBuckets
        ));
    }
}
