/*
 * Describes one PSX entry as a read-only response object that brings construction-site and
 * release-order data together, with the root entity's values and the effective values derived from
 * both. Every field is a Lombok-generated property marked READ_ONLY for OpenAPI. Its constraints
 * are checked only when Jakarta Bean Validation is run on an instance. Lombok's @ToString here
 * leaves out fields inherited from EntityBaseCommon, because callSuper defaults to false.
 */
package de.minerel.erp.common.response.psx;

import de.minerel.erp.common.response.EntityBaseCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@SuppressWarnings({ "WeakerAccess" })
@Schema(description = "All Entry Details")
@ToString
public class PsxEntryCommon extends EntityBaseCommon {
    // allowableValues only documents the expected codes in the OpenAPI schema, and @NotNull is the
    // only check run on this value, so any non-null string passes validation.
    @Schema(
        accessMode = Schema.AccessMode.READ_ONLY,
        requiredMode = Schema.RequiredMode.REQUIRED,
        description = "Origin (Debug only)",
        allowableValues = { "PSS", "PSX" }
    )
    @NotNull
    @Getter
    @Setter
    private String origin;

    // The type is a boxed Long so a missing id stays null and @NotNull can catch it.
    @Schema(
        accessMode = Schema.AccessMode.READ_ONLY,
        requiredMode = Schema.RequiredMode.REQUIRED,
        description = "Entry Id"
    )
    @NotNull
    @Getter
    @Setter
    private Long psxEntityId;

    // Indicates which kind of root entity this entry was built from, and so which of the paired
    // construction-site or release-order fields belong to the root.
    @Schema(
        accessMode = Schema.AccessMode.READ_ONLY,
        requiredMode = Schema.RequiredMode.REQUIRED,
        description = "Entry Type",
        allowableValues = { "CONSTRUCTION_SITE", "RELEASE_ORDER" }
    )
    @NotNull
    @Getter
    @Setter
    private String psxEntityType;

    // @Size accepts null, so @NotNull is what rejects a missing number. The two together allow any
    // non-null string of up to 50 characters.
    @Schema(
        accessMode = Schema.AccessMode.READ_ONLY,
        requiredMode = Schema.RequiredMode.REQUIRED,
        description = "Primary PSX Number of Root Entity"
    )
    @Size(max = 50)
    @NotNull
    @Getter
    @Setter
    private String psxNumber;

    // Nothing here computes this value, and the setter just stores it. The producer is expected to
    // fill it as described: a blank construction-site number falls back to the release-order
    // number.
    @Schema(
        accessMode = Schema.AccessMode.READ_ONLY,
        description = "Calculated: FirstNonBlank(CS.psxNumber, RO.psxNumber)"
    )
    @NotNull
    @Size(max = 50)
    @Getter
    @Setter
    private String psxEffectivePsxNumber;

    @Schema(
        accessMode = Schema.AccessMode.READ_ONLY,
        requiredMode = Schema.RequiredMode.REQUIRED,
        description = "ConstructionSite PSX Number"
    )
    @Size(max = 50)
    @NotNull
    @Getter
    @Setter
    private String psxConstructionSitePsxNumber;

    @Schema(
        accessMode = Schema.AccessMode.READ_ONLY,
        requiredMode = Schema.RequiredMode.REQUIRED,
        description = "ReleaseOrder PSX Number"
    )
    @Size(max = 50)
    @NotNull
    @Getter
    @Setter
    private String psxReleaseOrderPsxNumber;

    // Unlike the number fields, the reference ids carry no @Size limit and are only required to be
    // non-null.
    @Schema(
        accessMode = Schema.AccessMode.READ_ONLY,
        requiredMode = Schema.RequiredMode.REQUIRED,
        description = "Construction Site PSX Reference Id"
    )
    @NotNull
    @Getter
    @Setter
    private String psxConstructionSiteReferenceId;

    @Schema(
        accessMode = Schema.AccessMode.READ_ONLY,
        requiredMode = Schema.RequiredMode.REQUIRED,
        description = "Release Order PSX Reference Id"
    )
    @NotNull
    @Getter
    @Setter
    private String psxReleaseOrderReferenceId;

    // Project numbers allow up to 250 characters, five times the 50 allowed for PSX numbers.
    @Schema(
        accessMode = Schema.AccessMode.READ_ONLY,
        requiredMode = Schema.RequiredMode.REQUIRED,
        description = "Primary Project Number of Root Entity"
    )
    @Size(max = 250)
    @NotNull
    @Getter
    @Setter
    private String psxProjectNumber;

    @Schema(
        accessMode = Schema.AccessMode.READ_ONLY,
        requiredMode = Schema.RequiredMode.REQUIRED,
        description = "CS Project Number"
    )
    @Size(max = 250)
    @NotNull
    @Getter
    @Setter
    private String psxConstructionSiteProjectNumber;

    @Schema(
        accessMode = Schema.AccessMode.READ_ONLY,
        requiredMode = Schema.RequiredMode.REQUIRED,
        description = "RO Project Number"
    )
    @Size(max = 250)
    @NotNull
    @Getter
    @Setter
    private String psxReleaseOrderProjectNumber;

    @Schema(
        accessMode = Schema.AccessMode.READ_ONLY,
        requiredMode = Schema.RequiredMode.REQUIRED,
        description = "ReleaseOrder.Order Number from the Customer"
    )
    @Size(max = 250)
    @NotNull
    @Getter
    @Setter
    private String psxReleaseOrderOrderNumber;

    @Schema(
        accessMode = Schema.AccessMode.READ_ONLY,
        requiredMode = Schema.RequiredMode.REQUIRED,
        description = "Calculated Place/Location of the Construction Site"
    )
    @Size(max = 250)
    @NotNull
    @Getter
    @Setter
    private String psxConstructionSiteLocation;

    // @NotEmpty rejects both null and an empty string but accepts a whitespace-only value. The
    // listed states are documentation only and are not enforced.
    @Schema(
        accessMode = Schema.AccessMode.READ_ONLY,
        requiredMode = Schema.RequiredMode.REQUIRED,
        description = "State of the PSX Construction Site",
        allowableValues = { "UNKNOWN", "PLANNED", "NEW", "IN_PROGRESS", "OUTAGE", "FINISHED", "SENT", "CANCELLED", "ARCHIVED", "DELETED" }
    )
    @Size(max = 250)
    @NotEmpty
    @Getter
    @Setter
    private String psxConstructionSiteStateName;

    // The release-order states are a subset of the construction-site states. UNKNOWN, OUTAGE,
    // FINISHED and SENT appear only for construction sites.
    @Schema(
        accessMode = Schema.AccessMode.READ_ONLY,
        requiredMode = Schema.RequiredMode.REQUIRED,
        description = "State of the PSX Release Order",
        allowableValues = { "PLANNED", "NEW", "IN_PROGRESS", "ARCHIVED", "CANCELLED", "DELETED" }
    )
    @Size(max = 250)
    @NotEmpty
    @Getter
    @Setter
    private String psxReleaseOrderStateName;

    // The value is the construction-site state when that is present, otherwise the release-order
    // state. Its allowable list therefore matches the construction-site list, which already
    // contains every release-order state.
    @Schema(
        accessMode = Schema.AccessMode.READ_ONLY,
        requiredMode = Schema.RequiredMode.REQUIRED,
        description = "Effective State of the PSX Entity firstNonNull(CS // RO)",
        allowableValues = { "UNKNOWN", "PLANNED", "NEW", "IN_PROGRESS", "OUTAGE", "FINISHED", "SENT", "CANCELLED", "ARCHIVED", "DELETED" }
    )
    @Size(max = 250)
    @NotEmpty
    @Getter
    @Setter
    private String psxEffectiveStateName;

    // Holds the text shown to the user in the autocomplete list, while nameSelect holds the value
    // taken when an entry is picked.
    @Schema(
        accessMode = Schema.AccessMode.READ_ONLY,
        requiredMode = Schema.RequiredMode.REQUIRED,
        description = "Autocomplete Value to be shown in AC"
    )
    @Size(max = 250)
    @NotEmpty
    @Getter
    @Setter
    private String namePreview;

    @Schema(
        accessMode = Schema.AccessMode.READ_ONLY,
        requiredMode = Schema.RequiredMode.REQUIRED,
        description = "Autocomplete Value to be selected"
    )
    @Size(max = 250)
    @NotEmpty
    @Getter
    @Setter
    private String nameSelect;

    // Lombok names the getter of a boxed Boolean getFlagDisabled rather than isFlagDisabled. Being
    // boxed, the field can be null, which @NotNull rejects.
    @Schema(
        accessMode = Schema.AccessMode.READ_ONLY,
        requiredMode = Schema.RequiredMode.REQUIRED,
        description = "Flag whether the Value can be used"
    )
    @NotNull
    @Getter
    @Setter
    private Boolean flagDisabled;

    // The schema does not mark this field as required, yet @NotNull still rejects a null value
    // during validation.
    @Schema(
        accessMode = Schema.AccessMode.READ_ONLY,
        description = "The Stage Id"
    )
    @NotNull
    @Getter
    @Setter
    private Long stageId;
}
