/*
 * Plain mutable bean for one day of an attendance report, with Lombok generating a getter and a
 * setter for every field.
 */
package de.minerel.erp.service.model.internal.print.payroll;

import de.minerel.erp.service.model.jpa.employee.attendance.EAttendanceDayType;
import de.minerel.erp.service.model.jpa.generic.EDay;
import de.minerel.erp.service.model.jpa.generic.EDayType;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;

import javax.annotation.Nullable;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class AttendanceReportPrintStandard {

    private LocalDateTime createdOn;
    private LocalDateTime updatedOn;
    private String        createdBy;
    private String        updatedBy;

    private EDayType          dayType;
    private EAttendanceDayType employeeDayType;

    /**
     * date, dayOfMonth and day are set independently and nothing here keeps them consistent, so
     * callers have to fill all three from the same date; until then dayOfMonth reads 0.
     */
    private LocalDate date;
    private int       dayOfMonth;
    private EDay      day;

    private LocalTime workStart;
    private LocalTime workEnd;
    /**
     * The durations stay null, not Duration.ZERO, until a setter assigns them, so readers have to
     * handle null.
     */
    private Duration  workDuration;
    private Duration  breakDuration;
    private Duration  badWeatherDuration;

    private String      constructionSite;
    private String      remarks;
    /**
     * The squad leader's full name
     */
    @Nullable
    private String      squadLeaderFullName;
    /**
     * The squad leader's personal number
     */
    @Nullable
    private Integer     squadLeaderPersonalNumber;
}
