package de.minerel.erp.service.model.internal.employee.payroll;

import java.math.BigDecimal;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Released payroll months of a group against the employees expected in it, keyed by an id of
 * type T.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor(access = AccessLevel.PROTECTED)
public abstract class PayrollMonthStatistic<T> {

    private T id;
    private String name;
    /**
     * expected counts the employees of the group, available those with a released payroll month.
     */
    private int expected;
    private int available;
    private BigDecimal percent;
}
