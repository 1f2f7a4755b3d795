/*
 * Immutable print payload for one employee's payroll month. It holds who the month concerns, the
 * labor contract with its currency, the accounting month and its release state, free remarks and
 * the day-by-day attendance rows. The constructor is private, so instances come only from the
 * static of() factory, which forwards every argument in the same order. Lombok generates a getter
 * for each field, and its equals and hashCode also cover the state inherited from PrintInfo.
 */
package de.minerel.erp.service.model.internal.print.payroll;

import de.minerel.erp.service.model.internal.print.PrintInfo;

import java.time.LocalDateTime;
import java.time.YearMonth;
import java.util.Currency;

import javax.annotation.Nullable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

/**
 * toString is not set to call the superclass, so, unlike equals and hashCode, it prints only the
 * fields declared in this class.
 */
@Getter
@EqualsAndHashCode(callSuper = true)
@ToString
public class PayrollMonthAttendanceInfo extends PrintInfo
{
    /*
        Employee Info
     */
    @NonNull
    private final Long   employeeUserId;
    @NonNull
    private final String employeeFullName;
    @NonNull
    private final String personalNumber;

    /*
        Labor Contract Info
     */
    @NonNull
    private final Long   laborContractId;
    @NonNull
    private final String laborContractName;
    @NonNull
    private final Currency currency;

    /*
                Accounting Month
     */
    @NonNull
    private final YearMonth accountingMonth;
    /**
     * This is a primitive boolean, so unlike the release user id, name and date below it can never
     * be null.
     */
    private final boolean   releaseState;
    @Nullable
    private final Long          releasedByUserId;
    @Nullable
    private final String        releasedByUserFullName;
    @Nullable
    private final LocalDateTime releaseDate;

    @NonNull
    private final String remarks;

    /**
     * The field stores the very Iterable passed in, without copying it, so later changes to the
     * caller's collection show through the getter. equals and hashCode rely on that Iterable's own
     * implementation.
     */
    @NonNull
    private final Iterable<PayrollMonthAttendance> attendances;

    /**
     * Constructor with all params
     *
     * @param employeeUserId         the employee user id of which it is
     * @param accountingMonth        the accounting month of which it is
     * @param remarks                generic remarks
     * @param attendances            the attendance list
     */
    private PayrollMonthAttendanceInfo(@NonNull final Long employeeUserId,
                                       @NonNull final String employeeFullName,
                                       @NonNull final String personalNumber,
                                       @NonNull final Long laborContractId,
                                       @NonNull final String laborContractName,
                                       @NonNull final Currency currency,
                                       @NonNull final YearMonth accountingMonth,
                                       final boolean releaseState,
                                       @Nullable final Long releasedByUserId,
                                       @Nullable final String releasedByUserFullName,
                                       @Nullable final LocalDateTime releaseDate,
                                       @NonNull final String remarks,
                                       @NonNull final Iterable<PayrollMonthAttendance> attendances)
    {
        // Lombok inserts its null checks for the @NonNull parameters right after this super()
        // call, so a null argument throws NullPointerException before any field is assigned.
        super();

        this.employeeUserId         = employeeUserId;
        this.employeeFullName       = employeeFullName;
        this.personalNumber         = personalNumber;
        this.laborContractId        = laborContractId;
        this.laborContractName      = laborContractName;
        this.currency               = currency;
        this.accountingMonth        = accountingMonth;
        this.releaseState           = releaseState;
        this.releasedByUserId       = releasedByUserId;
        this.releasedByUserFullName = releasedByUserFullName;
        this.releaseDate            = releaseDate;
        this.remarks                = remarks;
        this.attendances            = attendances;
    }

    public static PayrollMonthAttendanceInfo of(@NonNull final Long employeeUserId,
                                       @NonNull final String employeeFullName,
                                       @NonNull final String personalNumber,
                                       @NonNull final Long laborContractId,
                                       @NonNull final String laborContractName,
                                       @NonNull final Currency currency,
                                       @NonNull final YearMonth accountingMonth,
                                       final boolean releaseState,
                                       @Nullable final Long releasedByUserId,
                                       @Nullable final String releasedByUserFullName,
                                       @Nullable final LocalDateTime releaseDate,
                                       @NonNull final String remarks,
                                       @NonNull final Iterable<PayrollMonthAttendance> attendances)
    {
        // Arguments are passed by position, and several neighbouring parameters share a type
        // (String, Long). Two swapped values would still compile, so the order must match the
        // constructor's exactly.
        return new PayrollMonthAttendanceInfo(
                employeeUserId  ,
                employeeFullName,
                personalNumber,
                laborContractId,
                laborContractName,
                currency,
                accountingMonth, releaseState, releasedByUserId, releasedByUserFullName, releaseDate, remarks, attendances);
    }
}
