package de.minerel.erp.service.model.internal.payroll;

import de.minerel.erp.service.model.jpa.employee.payroll.EPayrollItemClazz;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * One paid wage (incentive, wage account or auxiliary wage) of the project based wage report, from
 * sender to recipient, with the stage or project it was paid for.
 */
@Getter
@AllArgsConstructor(staticName = "of")
public class ProjectBasedWageIncentiveWageItem {

    /**
     * No field is checked for null, so readers must allow missing values in any column.
     */
    private final Integer senderPersonalNumber;
    private final String senderFullName;
    private final String senderCostCenter;
    private final Integer recipientPersonalNumber;
    private final String recipientFullName;
    private final String recipientCostCenter;
    private final String stageNumber;
    private final String stageAlias;
    private final String stageProjectReferenceId;
    private final String stageProjectName;
    private final BigDecimal amount;
    /**
     * Separates incentive, wage account and auxiliary wage lines, which share all the other
     * columns.
     */
    private final EPayrollItemClazz payrollItemClazz;
}
