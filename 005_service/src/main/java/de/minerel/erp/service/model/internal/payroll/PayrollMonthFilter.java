package de.minerel.erp.service.model.internal.payroll;

import com.google.common.collect.Range;

import de.minerel.erp.service.model.internal.costcenter.CostCenterFilter;

import java.time.LocalDate;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.Value;

/**
 * A page of payroll months of a cost center within a range of accounting months.
 */
@Value
@AllArgsConstructor(staticName = "of")
public class PayrollMonthFilter {

    int page;
    int size;
    boolean includeInactive;
    boolean includeTemporary;
    @NonNull
    CostCenterFilter costCenterFilter;
    /**
     * A Guava range may be open or closed at either end, so containment follows the bounds it was
     * built with.
     */
    @NonNull
    Range<LocalDate> accountingMonth;
}
