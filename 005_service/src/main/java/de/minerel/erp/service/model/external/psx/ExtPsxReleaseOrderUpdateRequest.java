/*
 * Carries the writable fields a PSX client sends to change an existing release order. Bean
 * Validation limits length and presence, and the Swagger schema metadata documents each field for
 * the API. Related users, appointments, construction sites and the stage group are referenced only
 * by numeric ids. Lombok generates accessors, equals and hashCode, and callSuper = false leaves
 * the inherited rowVersion out of equality.
 */
package de.minerel.erp.service.model.external.psx;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import lombok.Data;
import lombok.EqualsAndHashCode;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;

import javax.annotation.Nullable;

/**
 * A `PSX` update request for an existing {@link de.minerel.erp.service.model.internal.ReleaseOrder} entity
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class ExtPsxReleaseOrderUpdateRequest extends ExtPsxUpdateRequest {

    @Schema(accessMode = Schema.AccessMode.READ_WRITE, description = "Id of a Release Order")
    @Nullable
    private Long id;
    @Schema(accessMode = Schema.AccessMode.READ_WRITE, description = "Reference Id Name of a Release Order")
    @Size(max = 250)
    private String referenceId;
    /**
     * allowableValues only documents the expected names. Validation checks nothing but the
     * 250-character maximum, so an unlisted type still passes here.
     */
    @Schema(accessMode = Schema.AccessMode.READ_WRITE, description = "Type of a Release Order",
            allowableValues = {"STANDARD", "INCIDENT"})
    @Size(max = 250)
    private String releaseOrderType;
    @Schema(accessMode = Schema.AccessMode.READ_WRITE, description = "date/time when the release order was imported")
    @Nullable
    private LocalDateTime receiveDateTime;
    @Schema(accessMode = Schema.AccessMode.READ_WRITE, description = "date/time when the release order ended")
    @Nullable
    private LocalDateTime endDateTime;
    @Schema(accessMode = Schema.AccessMode.READ_WRITE, description = "release order order number")
    @NotNull
    @Size(max = 250)
    private String orderNumber;
    @Schema(accessMode = Schema.AccessMode.READ_WRITE, description = "release order project number")
    @NotNull
    @Size(max = 250)
    private String projectNumber;
    @Schema(accessMode = Schema.AccessMode.READ_WRITE, description = "release order order value")
    @Nullable
    private BigDecimal orderValue;
    /**
     * Remarks may hold up to 4000 characters, far more than the 250 of the other text fields, yet
     * must be present even when blank.
     */
    @Schema(accessMode = Schema.AccessMode.READ_WRITE, description = "release order remarks")
    @NotNull
    @Size(max = 4000)
    private String remarks;
    /**
     * As with the type field, the listed state names are documentation only; any non-null string
     * of at most 250 characters is accepted.
     */
    @Schema(accessMode = Schema.AccessMode.READ_WRITE, description = "state.name", allowableValues = {"PLANNED", "NEW", "IN_PROGRESS", "ARCHIVED", "CANCELLED", "DELETED"})
    @Size(max = 250)
    @NotNull
    private String releaseOrderStateName;
    @Schema(accessMode = Schema.AccessMode.READ_WRITE, description = "contact person - on site (not related to contact person of customer)")
    @NotNull
    @Size(max = 250)
    private String contactPersonOnSite;
    @Schema(accessMode = Schema.AccessMode.READ_WRITE, description = "the stage ROG assigned to this release order")
    @NotNull
    private Long stageGroupId;
    @Schema(accessMode = Schema.AccessMode.READ_WRITE, description = "responsible users")
    @NotNull
    private List<Long> responsibleUserIds;
    @Schema(accessMode = Schema.AccessMode.READ_WRITE, description = "appointments related to release order")
    @NotNull
    private List<Long> appointmentIds;
    @Schema(accessMode = Schema.AccessMode.READ_WRITE, description = "construction sites related to release order")
    @NotNull
    private List<Long> constructionSiteIds;


}
