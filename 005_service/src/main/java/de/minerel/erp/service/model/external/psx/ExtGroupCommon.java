/*
 * Carries a read-only group record for the external API, adding the group's name, current state,
 * type and foreign-system references to the inherited base entity fields. Bean Validation
 * constraints and Swagger schema annotations describe each field, while Lombok generates the
 * accessors, equals/hashCode and toString.
 */
package de.minerel.erp.service.model.external.psx;

import de.minerel.erp.common.response.EntityBaseCommon;

import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.media.Schema.AccessMode;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.time.LocalDateTime;

import javax.annotation.Nullable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Lombok's default for equals and hashCode leaves out the superclass, so only the fields declared
 * here are compared. Two groups that differ only in EntityBaseCommon fields compare equal.
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class ExtGroupCommon extends EntityBaseCommon
{
    @Schema(accessMode = AccessMode.READ_ONLY, description = "Name of the Group")
    @NotNull
    @Size(max = 250)
    private String name;
    /**
     * The four groupState fields together describe the current state: its id, its name, when it
     * was entered and who switched it.
     */
    @Schema(accessMode = AccessMode.READ_ONLY, description = "state Id")
    @NotNull
    private Long groupStateId;
    @Schema(accessMode = AccessMode.READ_ONLY, description = "state name")
    @Size(max = 250)
    @NotNull
    private String groupStateName;
    @Schema(accessMode = AccessMode.READ_ONLY, description = "state since date/time")
    @NotNull
    private LocalDateTime groupStateSince;
    @Schema(accessMode = AccessMode.READ_ONLY, description = "state switched by")
    @NotNull
    private String groupStateBy;

    /**
     * Type is a plain String, so allowableValues only documents the expected names. Validation
     * checks just non-null and a length of at most 250 characters, so any other text also passes.
     */
    @Schema(accessMode = AccessMode.READ_ONLY, description = "Group Type", allowableValues = {"UNKNOWN", "PROJECT_TEAM", "ENTITY", "STAGE", "PROJECT", "CUSTOM"})
    @NotNull
    @Size(max = 250)
    private String type;

    @Schema(accessMode = AccessMode.READ_ONLY, description = "SubType of a Group", allowableValues = {"UNKNOWN", "CONSTRUCTION_SITE", "RELEASE_ORDER"})
    @Size(max = 250)
    private String subType;

    @Schema(accessMode = AccessMode.READ_ONLY, description = "TYPE: STAGE - Stage Reference ID (Foreign System Stage.Id)")
    @NotNull
    @Size(max = 250)
    private String stageReferenceId;

    @Schema(accessMode = AccessMode.READ_ONLY, description = "TYPE: STAGE - Stage Number")
    @NotNull
    @Size(max = 250)
    private String stageNumber;

    @Schema(accessMode = AccessMode.READ_ONLY, description = "TYPE: STAGE - Stage Alias")
    @NotNull
    @Size(max = 250)
    private String stageAlias;

    @Schema(accessMode = AccessMode.READ_ONLY, description = "TYPE: ENTITY/STAGE - Entity Reference ID (Foreign System Entity.ID)")
    @NotNull
    @Size(max = 250)
    private String entityReferenceId;

    @Schema(accessMode = AccessMode.READ_ONLY, description = "TYPE: ENTITY/STAGE - Entity Number")
    @NotNull
    @Size(max = 250)
    private String entityNumber;

    @Schema(accessMode = AccessMode.READ_ONLY, description = "TYPE: ENTITY/STAGE - Entity Alias")
    @NotNull
    @Size(max = 250)
    private String entityAlias;

    @Schema(accessMode = AccessMode.READ_ONLY, description = "TYPE: PROJECT_TEAM - Project Team Reference ID (Foreign System ProjectTeam.ID)")
    @NotNull
    @Size(max = 250)
    private String projectTeamReferenceId;

    @Schema(accessMode = AccessMode.READ_ONLY, description = "TYPE: PROJECT_TEAM - Project Team Name")
    @NotNull
    @Size(max = 250)
    private String projectTeamName;

    @Schema(accessMode = AccessMode.READ_ONLY, description = "TYPE: PROJECT_TEAM - Project Team Alias (APPQ: Project.referenceId)")
    @NotNull
    @Size(max = 250)
    private String projectTeamAlias;

    /**
     * Unlike the other fields, this id may be null when no primary release order is set. The javax
     * Nullable marker is a hint for tools and adds no validation check.
     */
    @Schema(accessMode = AccessMode.READ_ONLY, description = "the primary ReleaseOrder.Id - if set")
    @Nullable
    private Long primaryReleaseOrderId;
}
