/*
 * Holds the data for one employee's row in the standard attendance print: identity fields,
 * per-date attendance entries, totals grouped by aggregated day type, wage sums and an hourly
 * wage. It is a plain mutable bean with no logic. Code that builds the row fills it through the
 * setters, and the print code reads it back through the getters. Maps and values are stored and
 * returned by reference, so a map changed after it was set shows the change in the row.
 */
package de.minerel.erp.service.model.internal.print.payroll;

import de.minerel.erp.service.model.jpa.employee.attendance.EAggregatedAttendanceDayType;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.LocalDate;
import java.util.Map;

import lombok.NonNull;

public class AttendanceReportPrintStandardRow {

    private String                                             employeePersonalNumber;
    private String                                             employeeFirstName;
    private String                                             employeeLastName;
    /**
     * Keyed by calendar date, with each value holding that day's print entry; the iteration order
     * of the days depends on the map implementation passed in.
     */
    private Map<LocalDate, AttendanceReportPrintStandard>      attendances;
    /**
     * Totals per aggregated day type. Nothing here makes this map and the day-count map below
     * cover the same types.
     */
    private Map<EAggregatedAttendanceDayType, Duration>        durationAggregatedByType;
    /**
     * BigDecimal rather than int, so fractional day counts such as 0.5 can be held.
     */
    private Map<EAggregatedAttendanceDayType, BigDecimal>      dayCountAggregatedByType;
    private BigDecimal                                         standardWageAggregated;
    private BigDecimal                                         incentiveWageAggregated;
    /**
     * On a field, Lombok's NonNull only marks it here; the check that is actually enforced is the
     * one on the setter parameter.
     */
    private @NonNull BigDecimal                                effectiveWagePerHour;

    public String getEmployeePersonalNumber ( ) {
        return employeePersonalNumber;
    }

    public String getEmployeeFirstName ( ) {
        return employeeFirstName;
    }

    public String getEmployeeLastName ( ) {
        return employeeLastName;
    }

    public Map < LocalDate,AttendanceReportPrintStandard > getAttendances ( ) {
        return attendances;
    }

    public Map < EAggregatedAttendanceDayType,Duration > getDurationAggregatedByType ( ) {
        return durationAggregatedByType;
    }

    public Map < EAggregatedAttendanceDayType,BigDecimal > getDayCountAggregatedByType ( ) {
        return dayCountAggregatedByType;
    }

    public BigDecimal getStandardWageAggregated ( ) {
        return standardWageAggregated;
    }

    public BigDecimal getIncentiveWageAggregated ( ) {
        return incentiveWageAggregated;
    }

    public @NonNull BigDecimal getEffectiveWagePerHour ( ) {
        return effectiveWagePerHour;
    }

    public void setEmployeePersonalNumber ( final String employeePersonalNumber ) {
        this.employeePersonalNumber = employeePersonalNumber;
    }

    public void setEmployeeFirstName ( final String employeeFirstName ) {
        this.employeeFirstName = employeeFirstName;
    }

    public void setEmployeeLastName ( final String employeeLastName ) {
        this.employeeLastName = employeeLastName;
    }

    public void setAttendances ( final Map < LocalDate,AttendanceReportPrintStandard > attendances ) {
        this.attendances = attendances;
    }

    public void setDurationAggregatedByType ( final Map < EAggregatedAttendanceDayType,Duration > durationAggregatedByType ) {
        this.durationAggregatedByType = durationAggregatedByType;
    }

    public void setDayCountAggregatedByType ( final Map < EAggregatedAttendanceDayType,BigDecimal > dayCountAggregatedByType ) {
        this.dayCountAggregatedByType = dayCountAggregatedByType;
    }

    public void setStandardWageAggregated ( final BigDecimal standardWageAggregated ) {
        this.standardWageAggregated = standardWageAggregated;
    }

    public void setIncentiveWageAggregated ( final BigDecimal incentiveWageAggregated ) {
        this.incentiveWageAggregated = incentiveWageAggregated;
    }

    /**
     * Lombok inserts a null check on the parameter, so passing null throws NullPointerException
     * and the previous value stays in place.
     */
    public void setEffectiveWagePerHour ( final @NonNull BigDecimal effectiveWagePerHour ) {
        this.effectiveWagePerHour = effectiveWagePerHour;
    }

}
