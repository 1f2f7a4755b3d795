/*
 * Response DTO carrying one day of a user's attendance: who worked, under which squad leader, the
 * calendar breakdown of the date, the recorded times and durations, and a parallel set of default
 * values for the same day. Lombok generates accessors, toString and an equals/hashCode that also
 * compares the inherited base entity state. Jackson writes the time and duration fields in string
 * shape, Bean Validation checks the size and null constraints, and every field is documented as
 * read-only in the OpenAPI schema.
 */
package de.minerel.erp.common.response.employee.attendance;

import com.fasterxml.jackson.annotation.JsonFormat;

import de.minerel.erp.common.response.EntityBaseCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;

import javax.annotation.Nullable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Getters and setters are generated for the public fields too, so callers can use either style;
 * equality includes superclass fields because callSuper is true.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode(callSuper = true)
public class AttendanceCommon extends EntityBaseCommon {

  /**
   * A null reference passes validation, since Bean Validation's size check ignores null; only
   * lengths above 50 fail.
   */
  @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Acme Measurement Reference Id")
  @Size(min = 0, max = 50)
  private String referenceId;

  @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Id of the User")
  @Nullable
  private Long userId;

  @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Personal Number of the User")
  @Nullable
  private Integer userPersonalNumber;

  @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Name of the User")
  @NotNull
  private String userName;


  /**
   * The squad leader may be the same person as the user, so these values can repeat the user
   * fields above.
   */
  @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Id of the Squad Leader, can be himself")
  @Nullable
  private Long squadLeaderId;

  @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Personal Number of the Squad Leader")
  @Nullable
  private Integer squadLeaderPersonalNumber;

  @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Name of the Squad Leader")
  @NotNull
  private String squadLeaderName;

  /**
   * A boxed Boolean marked not-null: leaving it unset fails validation rather than defaulting to
   * false.
   */
  @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Flag to indicate, that the squad leader is not editable anymore (e.g. released payroll month)")
  @NotNull
  private Boolean flagSquadLeaderHasReleased;


  /**
   * Two separate day types with different value sets: this one classifies the calendar day, while
   * attendanceDayType below classifies the person's attendance; both are plain strings, so the
   * allowed values are only documented, not enforced.
   */
  @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The current Day Type", allowableValues = "UNKNOWN,STANDARD,BANKING_HOLIDAY")
  public String dayType;

  @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The current Day Type", allowableValues = "UNKNOWN,NONE,STANDARD,VACATION,SICK,ABSENT,CHILD_SICK_LEAVE,BAD_WEATHER")
  public String attendanceDayType;

  @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The actual Date")
  @NotNull
  public LocalDate date;

  /**
   * Primitive ints can never be null, so the not-null checks here always pass and an unset value
   * reads as 0.
   */
  @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The Week of the Date")
  @NotNull
  public int week;

  @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The Year of the Date")
  @NotNull
  public int year;

  @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The Month 1..12 of the Date")
  @NotNull
  public int month;

  @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The Day of the Month of the Date")
  @NotNull
  public int dayOfMonth;

  /**
   * Must contain non-whitespace text and at most 50 characters.
   */
  @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The Day if Week as ENUM String of the Date", allowableValues = "UNKNOWN,MONDAY,TUESDAY,WEDNESDAY,THURSDAY,FRIDAY,SATURDAY,SUNDAY")
  @Size(max = 50)
  @NotBlank
  public String day;

  /**
   * String shape makes the time serialize as text, for example 15:01:01, instead of a numeric
   * array.
   */
  @JsonFormat(shape = JsonFormat.Shape.STRING)
  @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The Work Start Time: HH:MM[:ss]", example = "15:01:01")
  @Nullable
  public LocalTime workStart;

  @JsonFormat(shape = JsonFormat.Shape.STRING)
  @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The Work End Time: HH:MM[:ss]", example = "15:01:01")
  @Nullable
  public LocalTime workEnd;

  /**
   * Not-null, so a day without a recorded duration has to carry a zero duration rather than null
   * for validation to pass.
   */
  @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The calculated Work Duration: HH:MM, 00:00 if null")
  @JsonFormat(shape = JsonFormat.Shape.STRING)
  @NotNull
  public Duration workDuration;

  @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The calculated Break Duration: HH:MM, 00:00 if null")
  @JsonFormat(shape = JsonFormat.Shape.STRING)
  @NotNull
  public Duration breakDuration;

  @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The calculated Bad Weather Duration: HH:MM, 00:00 if null")
  @JsonFormat(shape = JsonFormat.Shape.STRING)
  @NotNull
  public Duration badWeatherDuration;


  @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The contractual work time duration on this Day: HH:MM, 00:00 if null")
  @JsonFormat(shape = JsonFormat.Shape.STRING)
  @NotNull
  public Duration contractualWorkTimeDuration;

  /**
   * Required and capped at 250 characters, unlike remarks below, which may be null.
   */
  @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Construction Site")
  @Size(max = 250)
  @NotNull
  private String constructionSite;

  @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Remarks")
  @Size(max = 250)
  private String remarks;

  /**
   * The digit pattern appears only in the schema documentation; validation enforces just the 50
   * character limit.
   */
  @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Cost Bearer", allowableValues = {"[0-9]*"})
  @Size(max = 50)
  private String costBearer;

  /**
   * The default fields mirror the actual values above, so a client can show or restore the default
   * for the same day alongside what was recorded.
   */
  @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The DEFAULT Attendance Day Type", allowableValues = "UNKNOWN,NONE,STANDARD,VACATION,SICK,ABSENT,CHILD_SICK_LEAVE,BAD_WEATHER")
  @Nullable
  public String defaultAttendanceDayType;

  @JsonFormat(shape = JsonFormat.Shape.STRING)
  @Nullable
  @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The DEFAULT Work Start Time: HH:MM[:ss]", example = "15:01:01")
  public LocalTime defaultWorkStart;

  @JsonFormat(shape = JsonFormat.Shape.STRING)
  @Nullable
  @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The DEFAULT Work End Time: HH:MM[:ss]", example = "15:01:01")
  public LocalTime defaultWorkEnd;

  @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The DEFAULT Work Duration: HH:MM, 00:00 if null")
  @JsonFormat(shape = JsonFormat.Shape.STRING)
  @NotNull
  public Duration defaultWorkDuration;

  @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The DEFAULT Break Duration: HH:MM, 00:00 if null")
  @JsonFormat(shape = JsonFormat.Shape.STRING)
  @NotNull
  public Duration defaultBreakDuration;

  @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The Id of the DEFAULT Squad Leader, can be himself")
  @Nullable
  private Long defaultSquadLeaderId;

  /**
   * Unlike the actual squad leader's personal number, this default one is required, while its id
   * may still be null.
   */
  @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The Personal Number of the DEFAULT Squad Leader, can be himself")
  @NotNull
  private Integer defaultSquadLeaderPersonalNumber;

  @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The Name of the DEFAULT Squad Leader, can be himself")
  @NotNull
  private String defaultSquadLeaderName;

  /**
   * A primitive boolean, so it defaults to false and the bad weather edit stays enabled unless it
   * is set explicitly.
   */
  @Schema(required = true, accessMode = Schema.AccessMode.READ_ONLY, description = "true, if the Bad Weahter Attendance edit should be disabled")
  @NotNull
  private boolean flagBadWeatherDisabled;

}
