package de.minerel.erp.service.model.jpa.employee.attendance;

import de.minerel.erp.service.helper.NullStringConverter;
import de.minerel.erp.service.model.jpa.EntityBase;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollMonth;
import de.minerel.erp.service.model.jpa.generic.EDay;
import de.minerel.erp.service.model.jpa.generic.EDayType;
import de.minerel.erp.service.model.jpa.user.User;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;

import javax.annotation.Nullable;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

/**
 * One attendance row per employee day, holding the verified values alongside the last default
 * values so both can be compared. Equality and string output are generated from the fields but
 * leave out the payroll month and both squad leaders, so related entities are not loaded or
 * recursed into; they include the superclass state.
 */
@NoArgsConstructor
@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@FieldDefaults(level = AccessLevel.PRIVATE)
@Entity(name = "Attendance")
@Table(name = "ATTENDANCE")
public class Attendance extends EntityBase {

    /**
     * The sequence allocates one id per insert (allocation size 1), so ids match the database
     * sequence exactly, at the cost of a sequence call for each new row.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE,
                    generator = "ATTENDANCE_SEQ")
    @SequenceGenerator(sequenceName = "ATTENDANCE_SEQ",
                       allocationSize = 1,
                       name = "ATTENDANCE_SEQ")
    Long id;

    /**
     * Stored as plain text up to 50 characters; no converter is applied, unlike the free text
     * columns below.
     */
    @Column(name = "reference_id",
            length = 50)
    String referenceId;


    /**
     * Optional link, so an attendance can exist before it is assigned to a payroll month. Left out
     * of equality and string output.
     */
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    @JoinColumn(name = "payroll_month_id")
    @ManyToOne(optional = true)
    PayrollMonth payrollMonth;

    /**
     * the responsible squad leader on origin day type
     */
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    @JoinColumn(name = "squad_leader_user_id")
    @ManyToOne(optional = true)
    @Nullable
    User squadLeader;

    /**
     * the legal type of the day
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "day_type",
            length = 50)
    EDayType dayType;

    /**
     * the entity to know if you were on working site or on vacation, sickness etc. on origin day type
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "employee_day_type",
            length = 50)
    EAttendanceDayType employeeDayType;

    /**
     * the origin of date of attendance
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "origin",
            length = 50)
    EAttendanceOrigin origin;


    /**
     * the last origin of date of attendance
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "last_origin",
            length = 50)
    EAttendanceOrigin lastOrigin;

    /**
     * that is the origin date of attendance
     */
    @Column(name = "reference_date")
    LocalDate date;

    /**
     * the calender week of date
     */
    @Column(name = "week")
    int week;

    /**
     * the calendar year of date
     */
    @Column(name = "year")
    int year;

    /**
     * the calendar month of date
     */
    @Column(name = "month")
    int month;

    /**
     * the day of month of date
     */
    @Column(name = "day_of_month")
    int dayOfMonth;

    /**
     * the day of week
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "day",
            length = 50)
    EDay day;

    /**
     * the verified start time of work on origin date
     */
    @Column(name = "work_start_on")
    LocalTime workStart;

    /**
     * the verified end time of work on origin date
     */
    @Column(name = "work_end_on")
    LocalTime workEnd;

    /**
     * the verified duration of work time that is calculated with break time
     */
    @Column(name = "work_time_duration")
    Duration workDuration;

    /**
     * the verified duration of break time work time between work time
     */
    @Column(name = "break_time_duration")
    Duration breakDuration;

    /**
     * Default values are kept apart from the verified ones above, so a default can be recomputed
     * without overwriting what was verified. Like the other enums here it is stored by name, so
     * renaming a constant breaks existing rows.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "default_employee_day_type",
            length = 50)
    EAttendanceDayType defaultEmployeeDayType;

    /**
     * the last default start time of work on origin date
     */
    @Column(name = "default_work_start_on")
    LocalTime defaultWorkStart;

    /**
     * the last default end time of work on origin date
     */
    @Column(name = "default_work_end_on")
    LocalTime defaultWorkEnd;

    /**
     * the last default duration of work time that is calculated with break time
     */
    @Column(name = "default_work_time_duration")
    Duration defaultWorkDuration;

    /**
     * the last default duration of break time work time between work time
     */
    @Column(name = "default_break_time_duration")
    Duration defaultBreakDuration;

    /**
     * the default responsible squad leader on origin day type
     */
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    @JoinColumn(name = "default_squad_leader_user_id")
    @ManyToOne(optional = true)
    @Nullable
    User defaultSquadLeader;

    /**
     * the duration of bad weather in time between work time
     */
    @Column(name = "bad_weather_time_duration")
    Duration badWeatherDuration;

    /**
     * the name and activity of construction site
     */
    @Convert(converter = NullStringConverter.class)
    @Column(name = "construction_site",
            length = 250)
    String constructionSite;

    /**
     * free text remarks
     */
    @Convert(converter = NullStringConverter.class)
    @Column(name = "remarks",
            length = 250)
    String remarks;

    /**
     * the cost bearer
     */
    @Convert(converter = NullStringConverter.class)
    @Column(name = "cost_bearer",
            length = 250)
    String costBearer;

    /**
     * the contractual duration of work time at work today
     */
    @Column(name = "contractual_work_time_duration")
    Duration contractualWorkTimeDuration;
}
