package de.minerel.erp.service.model.internal.employee.payroll;

import de.minerel.erp.service.model.internal.employee.StageWage;
import de.minerel.erp.service.model.jpa.employee.payroll.EPayrollMonthState;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollMonth;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.Value;

/**
 * A requested payroll month state change: the month, its new state, the payroll months of the
 * squad leaders its attendances name and the stage wages at the time of the change.
 */
@Value
@AllArgsConstructor(staticName = "of")
public class PayrollStateChangeBucket {

    @NonNull
    PayrollMonth payrollMonth;
    /**
     * The state being switched to; payrollMonth is passed as it stands when the change is
     * requested.
     */
    @NonNull
    EPayrollMonthState payrollMonthStateNew;
    /**
     * Empty when no attendance names a squad leader, but never null.
     */
    @NonNull
    Iterable<PayrollMonth> squadLeaderPayrollMonths;
    /**
     * Taken at the time of the change, not recomputed afterwards.
     */
    @NonNull
    Iterable<StageWage> stageWages;
}
