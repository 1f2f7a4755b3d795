/*
 * Holds one employee's row in the bad-weather report: identity data including the social security
 * number, per-date day entries, totals per aggregated day type and one overall duration.
 * BadWeatherReportPrintInfo carries an iterable of these rows, and each row's attendances map
 * holds BadWeatherReportPrintStandard entries. The class is a mutable bean with plain getters and
 * setters. Maps are kept by reference, so edits made after setting a map appear in the row.
 */
package de.minerel.erp.service.model.internal.print.payroll;

import de.minerel.erp.service.model.jpa.employee.attendance.EAggregatedAttendanceDayType;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.LocalDate;
import java.util.Map;

public class BadWeatherReportPrintStandardRow {

    private String                                              employeePersonalNumber;
    private String                                              employeeFirstName;
    private String                                              employeeLastName;
    private String                                              employeeSocialSecurityNumber;
    /**
     * One entry per date. The key and the entry's own date field are set separately, and nothing
     * here checks that they match.
     */
    private Map<LocalDate, BadWeatherReportPrintStandard>       attendances;
    /**
     * Per-type totals. durationAggregated below is a separate field and is not summed from this
     * map here, so keeping the two consistent is up to the code that fills the row.
     */
    private Map<EAggregatedAttendanceDayType, Duration>         durationAggregatedByType;
    /**
     * BigDecimal, so fractional day counts can be represented.
     */
    private Map<EAggregatedAttendanceDayType, BigDecimal>       dayCountAggregatedByType;
    /**
     * Stays null until it is set, and the getter returns it as stored with no default.
     */
    private Duration                                            durationAggregated;

    public String getEmployeePersonalNumber ( ) {
        return employeePersonalNumber;
    }

    public String getEmployeeFirstName ( ) {
        return employeeFirstName;
    }

    public String getEmployeeLastName ( ) {
        return employeeLastName;
    }

    public String getEmployeeSocialSecurityNumber ( ) {
        return employeeSocialSecurityNumber;
    }

    public Map < LocalDate,BadWeatherReportPrintStandard > getAttendances ( ) {
        return attendances;
    }

    public Map < EAggregatedAttendanceDayType,Duration > getDurationAggregatedByType ( ) {
        return durationAggregatedByType;
    }

    public Map < EAggregatedAttendanceDayType,BigDecimal > getDayCountAggregatedByType ( ) {
        return dayCountAggregatedByType;
    }

    public Duration getDurationAggregated ( ) {
        return durationAggregated;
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

    public void setEmployeeSocialSecurityNumber ( final String employeeSocialSecurityNumber ) {
        this.employeeSocialSecurityNumber = employeeSocialSecurityNumber;
    }

    public void setAttendances ( final Map < LocalDate,BadWeatherReportPrintStandard > attendances ) {
        this.attendances = attendances;
    }

    public void setDurationAggregatedByType ( final Map < EAggregatedAttendanceDayType,Duration > durationAggregatedByType ) {
        this.durationAggregatedByType = durationAggregatedByType;
    }

    public void setDayCountAggregatedByType ( final Map < EAggregatedAttendanceDayType,BigDecimal > dayCountAggregatedByType ) {
        this.dayCountAggregatedByType = dayCountAggregatedByType;
    }

    public void setDurationAggregated ( final Duration durationAggregated ) {
        this.durationAggregated = durationAggregated;
    }

}
