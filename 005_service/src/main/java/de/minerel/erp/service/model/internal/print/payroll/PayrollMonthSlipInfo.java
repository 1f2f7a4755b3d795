/*
 * Immutable print data for one employee's payroll slip for an accounting month, built in one call
 * to the generated of(), which null-checks every @NonNull field. Equality includes the PrintInfo
 * part, but toString shows only the fields declared here.
 */
package de.minerel.erp.service.model.internal.print.payroll;

import de.minerel.erp.service.model.internal.print.PrintInfo;
import de.minerel.erp.service.model.jpa.employee.attendance.EAggregatedAttendanceDayType;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.util.Currency;
import java.util.Map;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

/**
 * Print data of the payroll slip of one employee and accounting month: the wage rows and the
 * attendance durations per aggregated day type.
 */
@Getter
@EqualsAndHashCode(callSuper = true)
@ToString
@AllArgsConstructor(staticName = "of")
public class PayrollMonthSlipInfo extends PrintInfo
{
    @NonNull
    private final Long employeeUserId;
    @NonNull
    private final String employeeFullName;
    @NonNull
    private final String personalNumber;
    @NonNull
    private final Long laborContractId;
    @NonNull
    private final String laborContractName;
    @NonNull
    private final Currency currency;
    @NonNull
    private final YearMonth yearMonth;
    /**
     * A primitive, so it always has a value; no check here ties it to the three nullable release
     * fields below.
     */
    private final boolean releaseState;
    @Nullable
    private final Long releasedByUserId;
    @Nullable
    private final String releasedByUserFullName;
    @Nullable
    private final LocalDateTime releaseDate;
    @NonNull
    private final String remarks;
    @NonNull
    private final Iterable<PayrollMonthSlipItemPrintRow> payrollMonthSlipItemPrintRows;
    /**
     * Total attendance duration per aggregated day type; get() returns null for a type that has no
     * entry.
     */
    @NonNull
    private final Map<EAggregatedAttendanceDayType, Duration> aggregation;
}
