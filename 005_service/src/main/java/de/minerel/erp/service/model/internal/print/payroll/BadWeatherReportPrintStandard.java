/*
 * Holds one day of the bad-weather report: the calendar day type, the employee's attendance type,
 * the date in several forms, working times, break and bad-weather durations, and free-text site
 * and remarks. It is a plain mutable bean without logic, so every value, including those that look
 * derived, must be set by whoever fills it.
 */
package de.minerel.erp.service.model.internal.print.payroll;

import de.minerel.erp.service.model.jpa.employee.attendance.EAttendanceDayType;
import de.minerel.erp.service.model.jpa.generic.EDay;
import de.minerel.erp.service.model.jpa.generic.EDayType;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;

public class BadWeatherReportPrintStandard {

    /**
     * The general type of the calendar day, kept apart from employeeDayType, which records the
     * employee's own attendance type for that day.
     */
    private EDayType           dayType;
    private EAttendanceDayType employeeDayType;
    private LocalDate          date;
    /**
     * Not derived from date. Nothing here keeps dayOfMonth and day in step with date, so the code
     * that fills the bean must set all three together, for example dayOfMonth 5 for the fifth of
     * the month.
     */
    private int                dayOfMonth;
    private EDay               day;
    private LocalTime          workStart;
    private LocalTime          workEnd;
    /**
     * Stored rather than computed from workStart, workEnd and breakDuration, so the values can
     * disagree if they are set separately.
     */
    private Duration           workDuration;
    private Duration           breakDuration;
    /**
     * Stored independently of the work times and the work duration; no check here ties them
     * together.
     */
    private Duration           badWeatherDuration;
    private String             constructionSite;
    private String             remarks;

    public EDayType getDayType ( ) {
        return dayType;
    }

    public EAttendanceDayType getEmployeeDayType ( ) {
        return employeeDayType;
    }

    public LocalDate getDate ( ) {
        return date;
    }

    public int getDayOfMonth ( ) {
        return dayOfMonth;
    }

    public EDay getDay ( ) {
        return day;
    }

    public LocalTime getWorkStart ( ) {
        return workStart;
    }

    public LocalTime getWorkEnd ( ) {
        return workEnd;
    }

    public Duration getWorkDuration ( ) {
        return workDuration;
    }

    public Duration getBreakDuration ( ) {
        return breakDuration;
    }

    public Duration getBadWeatherDuration ( ) {
        return badWeatherDuration;
    }

    public String getConstructionSite ( ) {
        return constructionSite;
    }

    public String getRemarks ( ) {
        return remarks;
    }

    public void setDayType ( final EDayType dayType ) {
        this.dayType = dayType;
    }

    public void setEmployeeDayType ( final EAttendanceDayType employeeDayType ) {
        this.employeeDayType = employeeDayType;
    }

    public void setDate ( final LocalDate date ) {
        this.date = date;
    }

    /**
     * Because the field is a primitive int, an instance whose setter was never called reports 0
     * rather than null.
     */
    public void setDayOfMonth ( final int dayOfMonth ) {
        this.dayOfMonth = dayOfMonth;
    }

    public void setDay ( final EDay day ) {
        this.day = day;
    }

    public void setWorkStart ( final LocalTime workStart ) {
        this.workStart = workStart;
    }

    public void setWorkEnd ( final LocalTime workEnd ) {
        this.workEnd = workEnd;
    }

    public void setWorkDuration ( final Duration workDuration ) {
        this.workDuration = workDuration;
    }

    public void setBreakDuration ( final Duration breakDuration ) {
        this.breakDuration = breakDuration;
    }

    public void setBadWeatherDuration ( final Duration badWeatherDuration ) {
        this.badWeatherDuration = badWeatherDuration;
    }

    public void setConstructionSite ( final String constructionSite ) {
        this.constructionSite = constructionSite;
    }

    public void setRemarks ( final String remarks ) {
        this.remarks = remarks;
    }

}
