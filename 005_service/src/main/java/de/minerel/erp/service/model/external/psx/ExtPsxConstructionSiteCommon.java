/*
 * Carries the details of one construction site for the external PSX API as a flat record. It
 * merges the site's current state, executing company, release order, stage group, entity, project
 * team, customer and SharePoint sync data into one object. Lombok generates the getters, setters
 * and no-argument constructor, and the class adds no behaviour of its own. Every field is marked
 * read-only in the OpenAPI schema. The Jakarta constraints are only checked when a validator is
 * run on an instance.
 */
package de.minerel.erp.service.model.external.psx;

import de.minerel.erp.common.response.EntityBaseCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.time.Duration;
import java.time.LocalDateTime;

import javax.annotation.Nullable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A new instance starts with every object field null and the two primitive ids at 0. Callers then
 * fill it through the generated setters.
 */
@NoArgsConstructor
@Setter
@Getter
@Schema(description = "All PSX Construction Site Details")
public class ExtPsxConstructionSiteCommon extends EntityBaseCommon {

  // @formatter:off
  @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Reference Id Name of a Construction Site")
  @NotNull
  @Size(max = 250)
  private String referenceId;

  @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "PSX Number of the Construction Site")
  @NotNull
  @Size(max = 250)
  private String psxNumber;

  @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "construction site project number")
  @NotNull
  @Size(max = 250)
  private String projectNumber;

  @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "general description")
  @NotNull
  @Size(max = 4000)
  private String generalDescription;

  @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "procedure description")
  @NotNull
  @Size(max = 4000)
  private String procedureDescription;

  @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "street")
  @NotNull
  @Size(max = 250)
  private String street;

  @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "street no")
  @NotNull
  @Size(max = 50)
  private String streetNo;

  @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "zip code")
  @NotNull
  @Size(max = 50)
  private String zipCode;

  @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "city")
  @NotNull
  @Size(max = 250)
  private String city;

  /**
   * The allowableValues list only documents the expected names in the schema. The field is a plain
   * String, so nothing in this class checks it against the list, and only the 250-character limit
   * applies.
   */
  @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "berlin district",
      allowableValues = { "MITTE",
          "FRIEDRICHSHAIN_KREUZBERG",
          "PANKOW",
          "CHARLOTTENBURG_WILMERSDORF",
          "SPANDAU",
          "STEGLITZ_ZEHLENDORF",
          "TEMPELHOF_SCHOENEBERG",
          "NEUKOELLN",
          "TREPTOW_KOEPENICK",
          "MARZAHN_HELLERSDORF",
          "LICHTENBERG",
          "REINICKENDORF"
      })
  @NotNull
  @Size(max = 250)
  private String berlinDistrict;

  /**
   * None of the four work timestamps carries a constraint, so each may be null, for example before
   * work has started or finished.
   */
  @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "start of work planned date/time")
  private LocalDateTime startOfWorkPlannedDateTime;

  @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "end of work planned date/time")
  private LocalDateTime endOfWorkPlannedDateTime;

  @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "start of work as-is date/time")
  private LocalDateTime startOfWorkAsIsDateTime;

  @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "end of work as-is date/time")
  private LocalDateTime endOfWorkAsIsDateTime;

  /**
   * Nothing in this class computes the duration from the timestamps. It holds whatever value a
   * caller sets.
   */
  @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "calculated duration")
  private Duration workDuration;

  @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "custom date/time 1")
  private LocalDateTime customDateTime1;

  @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "custom date/time 2")
  private LocalDateTime customDateTime2;

  @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Contact Person On-Site")
  private String contactPersonOnSite;

  /**
   * The primitive long cannot be null and reads 0 when unset, unlike the boxed Long ids further
   * down.
   */
  @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "current state.id")
  private long constructionSiteStateId;

  /**
   * This state list includes OUTAGE, FINISHED and SENT. The release-order state list below does
   * not.
   */
  @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "current state.name",
      allowableValues = {
          "UNKNOWN",
          "PLANNED",
          "NEW",
          "IN_PROGRESS",
          "OUTAGE",
          "FINISHED",
          "SENT",
          "CANCELLED",
          "ARCHIVED",
          "DELETED"
      })
  @Size(max = 250)
  private String constructionSiteStateName;

  @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "current state.createdBy")
  @Size(max = 250)
  private String constructionSiteStateBy;

  @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "current state.createdBy")
  private LocalDateTime constructionSiteStateSince;

  /**
   * Like constructionSiteStateId, this primitive defaults to 0 when no company has been set.
   */
  @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "executing company.id")
  private long executingCompanyId;

  @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "executing company.name")
  @Size(max = 250)
  private String executingCompanyName;

  @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "release order id")
  private Long releaseOrderId;

  /**
   * When validated, the number must be non-null even if releaseOrderId is null.
   */
  @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "release order psx number")
  @Size(max = 250)
  @NotNull
  private String releaseOrderPsxNumber;

  @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Type of the Release Order",
      allowableValues = { "UNKNOWN", "STANDARD", "INCIDENT" })
  @NotNull
  @Size(max = 250)
  private String releaseOrderType;

  @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "ReleaseOrder.orderNumber")
  @NotNull
  @Size(max = 250)
  private String releaseOrderOrderNumber;

  @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "ReleaseOrder.state.name",
      allowableValues = {
          "UNKNOWN",
          "PLANNED",
          "NEW",
          "IN_PROGRESS",
          "ARCHIVED",
          "CANCELLED",
          "DELETED",
      })
  @Size(max = 250)
  @NotNull
  private String releaseOrderStateName;

  @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The PSX StageGroup Id")
  @NotNull
  private Long stageGroupId;

  @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "the AppQ.Id of the Stage of the assigned StageGroup")
  @NotNull
  private String stageReferenceId;

  @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "the AppQ.Alias of the State of the assigned StageGroup")
  @NotNull
  private String stageAlias;

  @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "the AppQ.stageText of the State of the assigned StageGroup")
  @NotNull
  private String stageText;

  @Schema(requiredMode = Schema.RequiredMode.REQUIRED, accessMode = Schema.AccessMode.READ_ONLY, description = "the AppQ.Id of the Entity of the assigned StageGroup")
  @NotBlank
  @Size(min = 0, max = 250)
  private String entityReferenceId;

  @Schema(requiredMode = Schema.RequiredMode.REQUIRED, accessMode = Schema.AccessMode.READ_ONLY, description = "the AppQ.EntityNumber of the Entity of the assigned StageGroup")
  @NotBlank
  @Size(min = 0, max = 250)
  private String entityNumber;

  @Schema(requiredMode = Schema.RequiredMode.REQUIRED, accessMode = Schema.AccessMode.READ_ONLY, description = "the AppQ.Alias of the Entity of the assigned StageGroup")
  @NotBlank
  @Size(min = 0, max = 250)
  private String entityAlias;

  @Schema(requiredMode = Schema.RequiredMode.REQUIRED, accessMode = Schema.AccessMode.READ_ONLY, description = "the AppQ.ID of the ProjectTeam of the assigned StageGroup")
  @NotBlank
  @Size(min = 0, max = 250)
  private String projectTeamReferenceId;

  @Schema(requiredMode = Schema.RequiredMode.REQUIRED, accessMode = Schema.AccessMode.READ_ONLY, description = "the AppQ.Name of the ProjectTeam of the assigned StageGroup")
  @NotBlank
  @Size(min = 0, max = 250)
  private String projectTeamName;

  @Schema(requiredMode = Schema.RequiredMode.REQUIRED, accessMode = Schema.AccessMode.READ_ONLY, description = "the AppQ.ReferenceId of the ProjectTeam of the assigned StageGroup")
  @NotBlank
  @Size(min = 0, max = 250)
  private String projectTeamAlias;

  @Schema(requiredMode = Schema.RequiredMode.REQUIRED, accessMode = Schema.AccessMode.READ_ONLY, description = "the PSX.ID of the Customer of the assigned RO.StageGroup")
  @Nullable
  private Long customerId;

  @Schema(requiredMode = Schema.RequiredMode.REQUIRED, accessMode = Schema.AccessMode.READ_ONLY, description = "the AppQ.ID of the Customer of the assigned RO.StageGroup")
  @NotNull
  @Size(min = 0, max = 250)
  private String customerReferenceId;

  @Schema(requiredMode = Schema.RequiredMode.REQUIRED, accessMode = Schema.AccessMode.READ_ONLY, description = "the AppQ.Name of the ProjectTeam of the assigned RO.StageGroup")
  @NotNull
  @Size(min = 0, max = 250)
  private String customerName;

  /**
   * Shorter limit of 50 characters, compared with 250 for the SharePoint id fields and 500 for the
   * URL.
   */
  @Schema(requiredMode = Schema.RequiredMode.REQUIRED, accessMode = Schema.AccessMode.READ_ONLY, description = "The Sharepoint Sync State")
  @NotNull
  @Size(min = 0, max = 50)
  private String sharepointState;

  /**
   * Holds up to 500 characters, the widest string limit apart from the two 4000-character
   * description fields.
   */
  @Schema(requiredMode = Schema.RequiredMode.REQUIRED, accessMode = Schema.AccessMode.READ_ONLY, description = "The Sharepoint Browser URL")
  @NotNull
  @Size(min = 0, max = 500)
  private String sharepointUrl;

  @Schema(requiredMode = Schema.RequiredMode.REQUIRED, accessMode = Schema.AccessMode.READ_ONLY, description = "The Sharepoint Site Id")
  @NotNull
  @Size(min = 0, max = 250)
  private String sharepointSiteId;

  @Schema(requiredMode = Schema.RequiredMode.REQUIRED, accessMode = Schema.AccessMode.READ_ONLY, description = "The Sharepoint Drive Id")
  @NotNull
  @Size(min = 0, max = 250)
  private String sharepointDriveId;

  @Schema(requiredMode = Schema.RequiredMode.REQUIRED, accessMode = Schema.AccessMode.READ_ONLY, description = "The Sharepoint Drive Item Id")
  @NotNull
  @Size(min = 0, max = 250)
  private String sharepointDriveItemId;

  // @formatter:on

}
