/*
 * Carries the data for printing one user's attendance report for a single month. It holds the user
 * and their manager by id and full name, the cost center, the currency, and two row sequences:
 * standard rows and additional aggregation rows. Instances are created only through of(), which
 * forwards to the private constructor. Lombok inserts a null check for each annotated parameter,
 * so a null argument fails with NullPointerException before any field is assigned. All fields are
 * final and there are no setters.
 */
package de.minerel.erp.service.model.internal.print.payroll;

import de.minerel.erp.service.model.internal.print.PrintInfo;

import java.time.YearMonth;
import java.util.Currency;

import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.ToString;

/**
 * toString lists only this class's fields, while equals and hashCode also take PrintInfo's state
 * into account. The two row iterables take part through their own equals implementations.
 */
@ToString
@EqualsAndHashCode(callSuper = true)
public class AttendanceReportInfo extends PrintInfo {

    @lombok.NonNull
    private final Long userId;

    // user full name
    @lombok.NonNull
    private final String userFullName;

    @lombok.NonNull
    private final Long managerId;

    // manager full name
    @lombok.NonNull
    private final String managerFullName;

    @lombok.NonNull
    private final String costCenter;
    @lombok.NonNull
    private final Currency currency;
    @lombok.NonNull
    private final YearMonth yearMonth;
    @lombok.NonNull
    private final Iterable<AttendanceReportPrintStandardRow> attendancePrintStandardRows;
    @lombok.NonNull
    private final Iterable<AttendanceReportPrintAggregationRow> additionalAggregationRows;

    /**
     * The constructor is private so that of() is the single entry point; its parameter checks
     * repeat the ones in of() and also throw NullPointerException.
     */
    private AttendanceReportInfo(final @lombok.NonNull Long userId,
                                 final @lombok.NonNull String userFullName,
                                 final @lombok.NonNull Long managerId,
                                 final @lombok.NonNull String managerFullName,
                                 final @lombok.NonNull String costCenter,
                                 final @lombok.NonNull Currency currency,
                                 final @lombok.NonNull YearMonth yearMonth,
                                 final @lombok.NonNull Iterable<AttendanceReportPrintStandardRow> attendancePrintStandardRows,
                                 final @lombok.NonNull Iterable<AttendanceReportPrintAggregationRow> additionalAggregationRows) {

        super();

        this.userId = userId;
        this.userFullName = userFullName;
        this.managerId = managerId;
        this.managerFullName = managerFullName;
        this.costCenter = costCenter;
        this.currency = currency;
        this.yearMonth = yearMonth;
        // Both iterables are stored by reference as passed, so later changes to the caller's
        // collections show up when the rows are read.
        this.attendancePrintStandardRows = attendancePrintStandardRows;
        this.additionalAggregationRows = additionalAggregationRows;
    }

    /**
     * Arguments keep the constructor's order. userId and managerId are both Long, and
     * userFullName, managerFullName and costCenter are all String, so swapping any of them
     * compiles without error. The two iterables differ in element type, so swapping them does not
     * compile.
     */
    public static AttendanceReportInfo of(final @lombok.NonNull Long userId,
                                          final @lombok.NonNull String userFullName,
                                          final @lombok.NonNull Long managerId,
                                          final @lombok.NonNull String managerFullName,
                                          final @lombok.NonNull String costCenter,
                                          final @lombok.NonNull Currency currency,
                                          final @lombok.NonNull YearMonth yearMonth,
                                          final @lombok.NonNull Iterable<AttendanceReportPrintStandardRow> attendancePrintStandardRows,
                                          final @lombok.NonNull Iterable<AttendanceReportPrintAggregationRow> additionalAggregationRows) {

        return new AttendanceReportInfo(userId,
                                        userFullName,
                                        managerId,
                                        managerFullName,
                                        costCenter,
                                        currency,
                                        yearMonth,
                                        attendancePrintStandardRows,
                                        additionalAggregationRows);
    }

    /**
     * Each getter returns the stored value directly; it can never be null because construction
     * rejects null arguments.
     */
    public @NonNull Long getUserId() {
        return this.userId;
    }

    public @NonNull String getUserFullName() {
        return this.userFullName;
    }

    public @NonNull Long getManagerId() {
        return this.managerId;
    }

    public @NonNull String getManagerFullName() {
        return this.managerFullName;
    }

    public @NonNull String getCostCenter() {
        return this.costCenter;
    }

    public @NonNull Currency getCurrency() {
        return this.currency;
    }

    public @NonNull YearMonth getYearMonth() {
        return this.yearMonth;
    }

    public @NonNull Iterable<AttendanceReportPrintStandardRow> getAttendancePrintStandardRows() {
        return this.attendancePrintStandardRows;
    }

    public @NonNull Iterable<AttendanceReportPrintAggregationRow> getAdditionalAggregationRows() {
        return this.additionalAggregationRows;
    }
}
