package de.minerel.erp.common.response.employee.payroll;

import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The wages assigned to an employee's payroll month by others: incentive wages, wage account
 * items and squad leader wages, with their sums.
 */
@Schema(description = "Wages assigned to a Payroll Month")
@Data
@NoArgsConstructor
@AllArgsConstructor(staticName = "of")
public class WagesAssignedToPayrollCommon {

    /**
     * of() takes the fields in declared order. The two sums and the two item lists share types, so
     * a swap compiles silently. Sums are stored, not computed.
     */
    private BigDecimal incentiveWageSum;
    private BigDecimal calculatedWageSum;
    private PayrollMonthItemListCommon incentiveWages;
    private PayrollMonthItemListCommon wageAccountWages;
    private SquadLeaderWageListCommon squadLeaderWages;
    private BigDecimal squadLeaderWagesAmount;
    private List<SquadLeaderWageAggregatedCommon> squadLeaderWagesAggregated;
}
