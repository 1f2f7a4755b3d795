/*
 * Request body holding the editable fields of a construction site for an update in the PSX
 * external model, on top of what ExtPsxUpdateRequest carries. Swagger @Schema annotations describe
 * each field in the generated OpenAPI document. Lombok @Data generates getters, setters and
 * toString. The Jakarta constraints only take effect when a caller runs Bean Validation on the
 * object.
 */
package de.minerel.erp.service.model.external.psx;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.time.LocalDateTime;
import java.util.List;

import javax.annotation.Nullable;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * With callSuper set to true, equals and hashCode also compare the fields inherited from
 * ExtPsxUpdateRequest. Two requests with identical own fields but different inherited values are
 * therefore unequal.
 */
@EqualsAndHashCode(callSuper = true)
@Data
public class ExtPsxConstructionSiteUpdateRequest extends ExtPsxUpdateRequest {

    /**
     * Nullable and unbounded, so an update may omit it entirely.
     */
    @Schema(accessMode = Schema.AccessMode.READ_WRITE, description = "Id of a Release Order")
    @Nullable
    private Long id;

    @Schema(accessMode = Schema.AccessMode.READ_WRITE, description = "Reference Id Name of a Release Order")
    @Nullable
    @Size(max = 250)
    private String referenceId;

    @Schema(accessMode = Schema.AccessMode.READ_WRITE, description = "construction site project number")
    @Nullable
    @Size(max = 250)
    private String projectNumber;

    /**
     * NotNull rejects null but still accepts an empty string. Size allows at most 4000 characters.
     */
    @Schema(accessMode = Schema.AccessMode.READ_WRITE, description = "general description")
    @NotNull
    @Size(max = 4000)
    private String generalDescription;

    @Schema(accessMode = Schema.AccessMode.READ_WRITE, description = "procedure description")
    @NotNull
    @Size(max = 4000)
    private String procedureDescription;

    @Schema(accessMode = Schema.AccessMode.READ_WRITE, description = "street")
    @NotNull
    @Size(max = 250)
    private String street;

    @Schema(accessMode = Schema.AccessMode.READ_WRITE, description = "street no")
    @NotNull
    @Size(max = 50)
    private String streetNo;

    @Schema(accessMode = Schema.AccessMode.READ_WRITE, description = "zip code")
    @NotNull
    @Size(max = 50)
    private String zipCode;

    @Schema(accessMode = Schema.AccessMode.READ_WRITE, description = "city")
    @NotNull
    @Size(max = 250)
    private String city;

    /**
     * Kept as a plain String, so the twelve allowableValues only document the accepted names in
     * the schema. Validation checks just non-null and at most 250 characters, so a value such as
     * "HAMBURG" would pass.
     */
    @Schema(accessMode = Schema.AccessMode.READ_WRITE, description = "berlin district",
            allowableValues = {
                    "MITTE", "FRIEDRICHSHAIN_KREUZBERG", "PANKOW", "CHARLOTTENBURG_WILMERSDORF",
                    "SPANDAU", "STEGLITZ_ZEHLENDORF", "TEMPELHOF_SCHOENEBERG", "NEUKOELLN",
                    "TREPTOW_KOEPENICK", "MARZAHN_HELLERSDORF", "LICHTENBERG", "REINICKENDORF"
            })
    @NotNull
    @Size(max = 250)
    private String berlinDistrict;

    /**
     * None of the date/time fields has a constraint, so each may be null. Nothing here checks that
     * a planned start comes before its planned end.
     */
    @Schema(accessMode = Schema.AccessMode.READ_WRITE, description = "start of work planned date/time")
    private LocalDateTime startOfWorkPlannedDateTime;

    @Schema(accessMode = Schema.AccessMode.READ_WRITE, description = "end of work planned date/time")
    private LocalDateTime endOfWorkPlannedDateTime;

    @Schema(accessMode = Schema.AccessMode.READ_WRITE, description = "start of work as-is date/time")
    private LocalDateTime startOfWorkAsIsDateTime;

    @Schema(accessMode = Schema.AccessMode.READ_WRITE, description = "end of work as-is date/time")
    private LocalDateTime endOfWorkAsIsDateTime;

    @Schema(accessMode = Schema.AccessMode.READ_WRITE, description = "custom date/time 1")
    private LocalDateTime customDateTime1;

    @Schema(accessMode = Schema.AccessMode.READ_WRITE, description = "custom date/time 2")
    private LocalDateTime customDateTime2;

    @Schema(accessMode = Schema.AccessMode.READ_WRITE, description = "Contact Person OnSite")
    @Size(max = 250)
    private String contactPersonOnSite;

    @Schema(accessMode = Schema.AccessMode.READ_WRITE, description = "Contact Person OnSite Phone")
    @Size(max = 250)
    private String contactPersonOnSitePhone;

    @Schema(accessMode = Schema.AccessMode.READ_WRITE, description = "Contact Person OnSite Mail")
    @Size(max = 250)
    private String contactPersonOnSiteMail;

    /**
     * The nine state names are documented only. There is no NotNull, so null passes, and any other
     * string of up to 250 characters passes as well.
     */
    @Schema(accessMode = Schema.AccessMode.READ_WRITE, description = "state.name",
            allowableValues = {
                    "PLANNED", "NEW", "IN_PROGRESS", "OUTAGE", "FINISHED", "SENT", "CANCELLED", "ARCHIVED", "DELETED"
            })
    @Size(max = 250)
    private String constructionSiteStateName;

    @Schema(accessMode = Schema.AccessMode.READ_WRITE, description = "executing company Id")
    private Long executingCompanyId;

    /**
     * READ_ONLY marks the field as output-only in the schema. The annotation by itself does not
     * stop a client from sending a value.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "release order id")
    private Long releaseOrderId;

    /**
     * This list and the two below carry no constraints, so null, empty lists and repeated ids are
     * all accepted.
     */
    @Schema(accessMode = Schema.AccessMode.READ_WRITE, description = "contact person Ids")
    private List<Long> contactPersonIds;

    @Schema(accessMode = Schema.AccessMode.READ_WRITE, description = "user assigned Ids")
    private List<Long> userAssignedIds;

    @Schema(accessMode = Schema.AccessMode.READ_WRITE, description = "user involved Ids")
    private List<Long> userInvolvedIds;

}
