package de.minerel.erp.service.model.internal.payroll;

import de.minerel.erp.service.model.jpa.employee.payroll.EPayrollItemClazz;
import de.minerel.erp.service.model.jpa.user.User;

import java.math.BigDecimal;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.Value;

/**
 * Payroll month items summed up by sender and recipient with their cost centers; children hold
 * the finer groups.
 */
@Value
@AllArgsConstructor(staticName = "of")
public class PayrollMonthItemGroupCC {

    @Nullable
    User sender;
    /**
     * Cost centers are plain strings here, not the business unit entities of the deprecated
     * variant.
     */
    @Nullable
    String senderCostCenter;
    @Nullable
    User recipient;
    @Nullable
    String recipientCostCenter;
    @NonNull
    EPayrollItemClazz payrollItemClazz;
    @Nullable
    BigDecimal value;
    @Nullable
    String quotationNumber;
    @Nullable
    String remarks;
    /**
     * Leaf groups need an empty iterable, because the generated constructor rejects null.
     */
    @NonNull
    Iterable<PayrollMonthItemGroupCC> children;
}
