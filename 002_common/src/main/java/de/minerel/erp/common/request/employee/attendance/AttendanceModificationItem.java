package de.minerel.erp.common.request.employee.attendance;

import com.fasterxml.jackson.annotation.JsonFormat;

import de.minerel.erp.common.request.UpdateItem;

import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.media.Schema.AccessMode;
import io.swagger.v3.oas.annotations.media.Schema.RequiredMode;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.time.Duration;
import java.time.LocalTime;

import javax.annotation.Nullable;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * The attendance modification item
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public abstract class AttendanceModificationItem extends UpdateItem {
    /**
     * Attendance Id
     */
    @Schema(
            description = "Acme Attendance Id",
            accessMode = AccessMode.READ_WRITE,
            requiredMode = RequiredMode.REQUIRED
    )
    @NotNull
    private Long id;
    /**
     * Attendance Reference Id
     */
    @Schema(
            description = "Acme Attendance Reference Id",
            accessMode = AccessMode.READ_WRITE
    )
    @Size(min = 0, max = 50)
    @Nullable
    private String referenceId;
    /**
     * The Squad Leader for the rendered Entity
     */
    @Schema(
            description = "Id of the Squad Leader",
            accessMode = AccessMode.READ_WRITE,
            requiredMode = RequiredMode.REQUIRED
    )
    @Nullable
    private Long squadLeaderId;
    /**
     * The current Day Type
     */
    @Schema(
            description = "The current Day Type",
            accessMode = AccessMode.READ_WRITE,
            allowableValues = "NONE,STANDARD,VACATION,SICK,ABSENT,CHILD_SICK_LEAVE,BAD_WEATHER,BAD_WEATHER_SICK,ON_DUTY",
            requiredMode = RequiredMode.REQUIRED
    )
    @NotNull
    private String attendanceDayType;
    /**
     * The default Work Start time
     */
    @Schema(
            example = "15:01:01",
            description = "The default Work Start Time: HH:MM[:ss]",
            accessMode = AccessMode.READ_WRITE
    )
    @JsonFormat(shape = JsonFormat.Shape.STRING)
    @Nullable
    private LocalTime workStart;
    /**
     * The default Work End time
     */
    @Schema(
            example = "15:01:01",
            description = "The default Work End Time: HH:MM[:ss]",
            accessMode = AccessMode.READ_WRITE
    )
    @JsonFormat(shape = JsonFormat.Shape.STRING)
    @Nullable
    private LocalTime workEnd;
    /**
     * The Break duration in ISO 8601 Format
     */
    @Schema(
            example = "P12H30M",
            description = "The Break Duration in ISO 8601 Format",
            accessMode = AccessMode.READ_WRITE,
            requiredMode = RequiredMode.NOT_REQUIRED
    )
    @Nullable
    @JsonFormat(shape = JsonFormat.Shape.STRING)
    private Duration breakDuration;
    /**
     * The construction Site
     */
    @Schema(
            description = "Construction Site",
            accessMode = AccessMode.READ_WRITE,
            requiredMode = RequiredMode.REQUIRED
    )
    @Size(max = 250)
    @NotNull
    private String constructionSite;

    /**
     * The remarks
     */
    @Schema(
            description = "Remarks",
            accessMode = AccessMode.READ_WRITE,
            requiredMode = RequiredMode.REQUIRED
    )
    @Size(max = 250)
    private String remarks;
    /**
     * The Cost Bearer Number
     */
    @Schema(
            description = "Cost Bearer",
            accessMode = AccessMode.READ_WRITE,
            requiredMode = RequiredMode.REQUIRED,
            allowableValues = {"[0-9]*"}
    )
    @Size(max = 50)
    private String costBearer;
}
