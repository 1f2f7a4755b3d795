/*
 * Mutable row for one day of an employee's payroll-month attendance: audit fields, the day's
 * classifications, work, break and bad-weather times, and the site, remarks and squad leader for
 * that day. Lombok generates a getter and a setter for each field, and PayrollMonthAttendanceInfo
 * holds these rows as its attendance list.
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
import lombok.NonNull;
import lombok.Setter;

@Getter
@Setter
public class PayrollMonthAttendance
{
    private Long           id             ;
    private LocalDateTime  createdOn      ;
    private LocalDateTime  updatedOn      ;
    private String         createdBy      ;
    private String         updatedBy      ;
    private @NonNull EDayType              dayType          ;
    private @NonNull EAttendanceDayType    employeeDayType  ;
    private @NonNull LocalDate             date             ;
    private          int                   dayOfMonth       ;
    private @NonNull EDay                  day              ;
    private @Nullable LocalTime            workStart        ;
    private @Nullable LocalTime            workEnd          ;
    private @Nullable Duration             workDuration     ;
    private @Nullable Duration             breakDuration    ;
    private @Nullable Duration             badWeatherDuration;
    private @NonNull String                constructionSite ;
    private @NonNull String                remarks          ;
    @NonNull
    private String squadLeaderFullName;
    @Nullable
    private Integer squadLeaderPersonalNumber;
}
