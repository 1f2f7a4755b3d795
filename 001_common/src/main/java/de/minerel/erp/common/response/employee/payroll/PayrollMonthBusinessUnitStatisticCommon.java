/*
 * Lombok supplies accessors, field-wise equality, a no-arg constructor and a static of factory
 * that takes all six fields in declaration order, so reordering the fields reorders its arguments.
 */
package de.minerel.erp.common.response.employee.payroll;

import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Released payroll months of one cost center against the employees expected there.
 */
@Schema(description = "Payroll Month Statistic of a Cost Center")
@Data
@NoArgsConstructor
@AllArgsConstructor(staticName = "of")
public class PayrollMonthBusinessUnitStatisticCommon {

    private String id;
    private String name;
    private int expected;
    private int available;
    /**
     * Stored as given; nothing here computes it from expected and available.
     */
    private BigDecimal percent;
    private String costCenter;
}
