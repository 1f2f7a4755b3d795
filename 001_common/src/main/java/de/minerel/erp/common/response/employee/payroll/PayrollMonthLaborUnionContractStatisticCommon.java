package de.minerel.erp.common.response.employee.payroll;

import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Released payroll months of one labor union contract against the employees expected under it.
 */
@Schema(description = "Payroll Month Statistic of a Labor Union Contract")
@Data
@NoArgsConstructor
@AllArgsConstructor(staticName = "of")
public class PayrollMonthLaborUnionContractStatisticCommon {

    /**
     * of() follows field order: id, name, expected, available, percent. Unlike the cost center
     * statistic, id is a Long and no cost center follows.
     */
    private Long id;
    private String name;
    private int expected;
    private int available;
    private BigDecimal percent;
}
