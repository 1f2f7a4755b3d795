/*
 * Describes one release-order entry as a response payload with ten read-only properties, OpenAPI
 * schema metadata and Bean Validation limits. An instance is filled through setters after the
 * no-argument constructor and read back through getters. Nothing is computed here: each getter
 * returns exactly what the matching setter stored, and toString reads every property through its
 * getter. The class overrides neither equals nor hashCode, so two instances compare by identity.
 */
package de.minerel.erp.common.response.psx;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

@Schema(description = "All Entry Details")
public class PsxReleaseOrderCommon {

    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Id of the Downstream System")
    @NotNull
    private Long referenceId;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            requiredMode = Schema.RequiredMode.REQUIRED,
            description = "PSX Number")
    @Size(max = 50)
    @NotNull
    private String psxNumber;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            requiredMode = Schema.RequiredMode.REQUIRED,
            description = "ReleaseOrder PSX Number")
    @Size(max = 50)
    @NotNull
    private String releaseOrderPsxNumber;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Release Order PSX Reference Id")
    @NotNull
    private String releaseOrderReferenceId;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Primary Project Number of Root Entity")
    @Size(max = 250)
    @NotNull
    private String projectNumber;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            requiredMode = Schema.RequiredMode.REQUIRED,
            description = "RO Project Number")
    @Size(max = 250)
    @NotNull
    private String releaseOrderProjectNumber;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            requiredMode = Schema.RequiredMode.REQUIRED,
            description = "ReleaseOrder.Order Number from the Customer")
    @Size(max = 250)
    @NotNull
    private String releaseOrderOrderNumber;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            requiredMode = Schema.RequiredMode.REQUIRED,
            description = "State of the PSX Release Order",
            allowableValues = {"PLANNED", "NEW", "IN_PROGRESS", "ARCHIVED", "CANCELLED", "DELETED"})
    @Size(max = 250)
    @NotEmpty
    private String releaseOrderStateName;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Effective State of the PSX Entity firstNonNull(CS // RO)",
            allowableValues = {"UNKNOWN", "PLANNED", "NEW", "IN_PROGRESS", "OUTAGE", "FINISHED",
                    "SENT", "CANCELLED", "ARCHIVED", "DELETED"}
    )
    @Size(max = 250)
    @NotEmpty
    private String effectiveStateName;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Name")
    @Size(max = 250)
    @NotEmpty
    private String name;

    public PsxReleaseOrderCommon() {
    }

    public Long getReferenceId() {
        return this.referenceId;
    }

    public String getPsxNumber() {
        return this.psxNumber;
    }

    public String getReleaseOrderPsxNumber() {
        return this.releaseOrderPsxNumber;
    }

    public String getReleaseOrderReferenceId() {
        return this.releaseOrderReferenceId;
    }

    public String getProjectNumber() {
        return this.projectNumber;
    }

    public String getReleaseOrderProjectNumber() {
        return this.releaseOrderProjectNumber;
    }

    public String getReleaseOrderOrderNumber() {
        return this.releaseOrderOrderNumber;
    }

    public String getReleaseOrderStateName() {
        return this.releaseOrderStateName;
    }

    public String getEffectiveStateName() {
        return this.effectiveStateName;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Setters assign without any checks. The constraints apply only when a validator inspects the
     * object.
     */
    public void setReferenceId(final Long referenceId) {
        this.referenceId = referenceId;
    }

    public void setPsxNumber(final String psxNumber) {
        this.psxNumber = psxNumber;
    }

    public void setReleaseOrderPsxNumber(final String releaseOrderPsxNumber) {
        this.releaseOrderPsxNumber = releaseOrderPsxNumber;
    }

    public void setReleaseOrderReferenceId(final String releaseOrderReferenceId) {
        this.releaseOrderReferenceId = releaseOrderReferenceId;
    }

    public void setProjectNumber(final String projectNumber) {
        this.projectNumber = projectNumber;
    }

    public void setReleaseOrderProjectNumber(final String releaseOrderProjectNumber) {
        this.releaseOrderProjectNumber = releaseOrderProjectNumber;
    }

    public void setReleaseOrderOrderNumber(final String releaseOrderOrderNumber) {
        this.releaseOrderOrderNumber = releaseOrderOrderNumber;
    }

    public void setReleaseOrderStateName(final String releaseOrderStateName) {
        this.releaseOrderStateName = releaseOrderStateName;
    }

    public void setEffectiveStateName(final String effectiveStateName) {
        this.effectiveStateName = effectiveStateName;
    }

    public void setName(final String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        // Null fields print as the text "null" rather than being left out. A fresh instance yields
        // "PsxReleaseOrderCommon(referenceId=null, psxNumber=null, ..." and so on for all ten
        // fields.
        return "PsxReleaseOrderCommon(referenceId=" + this.getReferenceId() + ", psxNumber=" + this.getPsxNumber() + ", releaseOrderPsxNumber=" + this.getReleaseOrderPsxNumber() + ", releaseOrderReferenceId=" + this.getReleaseOrderReferenceId() + ", projectNumber=" + this.getProjectNumber() + ", releaseOrderProjectNumber=" + this.getReleaseOrderProjectNumber() + ", releaseOrderOrderNumber=" + this.getReleaseOrderOrderNumber() + ", releaseOrderStateName=" + this.getReleaseOrderStateName() + ", effectiveStateName=" + this.getEffectiveStateName() + ", name=" + this.getName() + ")";
    }
}
