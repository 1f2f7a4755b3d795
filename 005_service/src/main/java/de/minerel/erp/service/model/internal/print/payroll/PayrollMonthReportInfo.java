/*
 * Holds one employee's monthly payroll report data for printing, fixed at construction: the parent
 * employee, the employee, the labor contract, currency and month, release details, and three row
 * collections. The constructor is private, so callers build instances only through the static of
 * factory. Lombok generates the getters and toString, plus equals and hashCode that also compare
 * the PrintInfo superclass state.
 */
package de.minerel.erp.service.model.internal.print.payroll;

import de.minerel.erp.service.model.internal.print.PrintInfo;

import java.time.LocalDateTime;
import java.time.YearMonth;
import java.util.Currency;

import javax.annotation.Nullable;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

/**
 * Lombok's generated constructor takes every final field in declaration order, so reordering
 * fields changes the positional mapping that of relies on.
 */
@Getter
@ToString
@EqualsAndHashCode(callSuper = true)
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class PayrollMonthReportInfo extends PrintInfo
{
    @NonNull
    private final Long parentEmployeeUserId;

    @NonNull
    private final String parentEmployeeFullName;

    @NonNull
    private final String parentEmployeePersonalNumber;

    @NonNull
    private final Long employeeUserId;

    @NonNull
    private final String employeeFullName;

    @NonNull
    private final String employeePersonalNumber;

    @NonNull
    private final Long laborContractId;

    @NonNull
    private final String laborContractName;

    @NonNull
    private final Currency currency;

    @NonNull
    private final YearMonth yearMonth;

    private final boolean releaseState;


    /**
     * These three release fields may be null, and nothing here checks them against releaseState.
     */
    @Nullable
    private final Long releasedByUserId;

    @Nullable
    private final String releasedByUserFullName;

    @Nullable
    private final LocalDateTime releaseDate;

    /**
     * Each row collection is stored as the Iterable reference passed in, and an empty Iterable is
     * accepted.
     */
    @NonNull
    private final Iterable<PayrollMonthReportIncentivePrintRow> payrollMonthReportIncentivePrintRows;

    @NonNull
    private final Iterable<PayrollMonthReportAuxiliaryPrintRow> payrollMonthReportAuxiliaryPrintRows;

    @NonNull
    private final Iterable<PayrollMonthReportSquadLeaderPrintRow> payrollMonthReportSquadLeaderPrintRows;


    public static PayrollMonthReportInfo of(
            @NonNull final Long parentEmployeeUserId,
            @NonNull final String parentEmployeeFullName,
            @NonNull final String parentEmployeePersonalNumber,
            @NonNull final Long employeeUserId,
            @NonNull final String employeeFullName,
            @NonNull final String employeePersonalNumber,
            @NonNull final Long laborContractId,
            @NonNull final String laborContractName,
            @NonNull final Currency currency,
            @NonNull final YearMonth yearMonth,
            final boolean releaseState,
            @Nullable final Long releasedByUserId,
            @Nullable final String releasedByUserFullName,
            @Nullable final LocalDateTime releaseDate,
            @NonNull final Iterable<PayrollMonthReportIncentivePrintRow> payrollMonthReportIncentivePrintRows,
            @NonNull final Iterable<PayrollMonthReportAuxiliaryPrintRow> payrollMonthReportAuxiliaryPrintRows,
            @NonNull final Iterable<PayrollMonthReportSquadLeaderPrintRow> payrollMonthReportSquadLeaderPrintRows
    )
    {
        // Arguments are positional; neighbouring Long and String values would swap without any
        // compile error if the order drifted from the field order.
        return new PayrollMonthReportInfo(
                parentEmployeeUserId,
                parentEmployeeFullName,
                parentEmployeePersonalNumber,
                employeeUserId,
                employeeFullName,
                employeePersonalNumber,
                laborContractId,
                laborContractName,
                currency,
                yearMonth,
                releaseState,
                releasedByUserId,
                releasedByUserFullName,
                releaseDate,
                payrollMonthReportIncentivePrintRows,
                payrollMonthReportAuxiliaryPrintRows,
                payrollMonthReportSquadLeaderPrintRows
        );
    }
}
