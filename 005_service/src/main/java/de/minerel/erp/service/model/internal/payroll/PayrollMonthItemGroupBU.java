package de.minerel.erp.service.model.internal.payroll;

import de.minerel.erp.service.model.jpa.businessunit.BusinessUnit;
import de.minerel.erp.service.model.jpa.employee.payroll.EPayrollItemClazz;
import de.minerel.erp.service.model.jpa.user.User;

import java.math.BigDecimal;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.Value;

/**
 * Payroll month items summed up by sender and recipient with their business units; children hold
 * the finer groups. Superseded by {@link PayrollMonthItemGroupCC}.
 */
@Deprecated(forRemoval = true)
@Value
@AllArgsConstructor(staticName = "of")
public class PayrollMonthItemGroupBU {

    @Nullable
    User sender;
    @Nullable
    BusinessUnit senderBusinessUnit;
    @Nullable
    User recipient;
    @Nullable
    BusinessUnit recipientBusinessUnit;
    @NonNull
    EPayrollItemClazz payrollItemClazz;
    /**
     * Value may be null, so sums over groups must treat it as missing.
     */
    @Nullable
    BigDecimal value;
    @Nullable
    String quotationNumber;
    @Nullable
    String remarks;
    /**
     * Children form a tree of the same type. Leaves need an empty iterable, because null is
     * rejected.
     */
    @NonNull
    Iterable<PayrollMonthItemGroupBU> children;
}
