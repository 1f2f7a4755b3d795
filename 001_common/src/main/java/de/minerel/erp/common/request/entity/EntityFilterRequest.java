/*
 * Carries paging, a free text search, optional filters and a sort key for a paged list query over
 * entities. Lombok @Data generates getters, setters, equals, hashCode and toString. Every filter
 * field is nullable, and the paging fields are plain ints.
 */
package de.minerel.erp.common.request.entity;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Set;

import javax.annotation.Nullable;

import lombok.Data;

@Data
public class EntityFilterRequest {

    /**
     * Zero-based: with size 20, page 0 covers entries 0 to 19 and page 2 covers entries 40 to 59.
     */
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, accessMode = Schema.AccessMode.READ_WRITE, description = "the page number (starting at 0)")
    private int page;

    /**
     * No validation constraint is declared on either paging field, and both hold 0 until set.
     */
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, accessMode = Schema.AccessMode.READ_WRITE, description = "the page size")
    private int size;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, accessMode = Schema.AccessMode.READ_WRITE, description = "the generic text filter")
    @Nullable
    private String filterText;

    /**
     * This bound carries a time of day, while the planned submission and execution period bounds
     * below are plain dates.
     */
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, accessMode = Schema.AccessMode.READ_WRITE, description = "the submission date / time until filter")
    @Nullable
    private LocalDateTime submissionDateTimeUntil;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, accessMode = Schema.AccessMode.READ_WRITE, description = "the planned submission date until filter")
    @Nullable
    private LocalDate plannedSubmissionDateUntil;

    /**
     * The from and to dates are nullable independently, so either end of the period may be left
     * open.
     */
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, accessMode = Schema.AccessMode.READ_WRITE, description = "the execution period date from filter")
    @Nullable
    private LocalDate executionPeriodFrom;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, accessMode = Schema.AccessMode.READ_WRITE, description = "the execution period date to filter")
    @Nullable
    private LocalDate executionPeriodTo;

    /**
     * Each id filter is a Set, so it can hold several ids, each only once.
     */
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, accessMode = Schema.AccessMode.READ_WRITE, description = "the project teams filter")
    @Nullable
    private Set<Long> filterProjectTeamIds;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, accessMode = Schema.AccessMode.READ_WRITE, description = "the person responsible filter")
    @Nullable
    private Set<Long> filterPersonResponsibleIds;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, accessMode = Schema.AccessMode.READ_WRITE, description = "the customer filter")
    @Nullable
    private Set<Long> filterCustomerIds;

    /**
     * States arrive as plain strings, so this class checks no state name against a fixed list.
     */
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, accessMode = Schema.AccessMode.READ_WRITE, description = "the entity state filter")
    @Nullable
    private Set<String> filterEntityStates;

    /**
     * allowableValues only documents the schema; the field is a plain String, so nothing in this
     * class rejects other values. Only the id sort has a descending option.
     */
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, accessMode = Schema.AccessMode.READ_WRITE, description = "the sorting option", allowableValues = {"ID_ASC", "ID_DESC", "ENTITY_STATE_ASC", "SUBMISSION_DATE_TIME_ASC", "PLANNED_SUBMISSION_DATE_ASC"})
    @Nullable
    private String sort;

}
