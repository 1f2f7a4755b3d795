/*
 * Holds the flat set of identifiers, project numbers, location, state names and display name for
 * one construction site paired with its release order, exposed as a response model. Each field is
 * written only through its setter and read through its getter, with no call order required and no
 * value derived inside the class. The Swagger @Schema annotations mark every field read-only and
 * required in the generated API document, while the Jakarta constraints take effect only when a
 * Bean Validation validator is run over an instance. toString reads each value back through the
 * getters, so it shows the same data a serializer would see.
 */
package de.minerel.erp.common.response.psx;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import static io.swagger.v3.oas.annotations.media.Schema.AccessMode.READ_ONLY;
import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

@Schema(description = "All Entry Details")
public class PsxConstructionSiteCommon {

    @Schema(accessMode = READ_ONLY, requiredMode = REQUIRED, description = "Id of the Downstream System")
    @NotNull
    private Long referenceId;

    @Schema(accessMode = READ_ONLY, requiredMode = REQUIRED, description = "PSX Number")
    @Size(max = 50)
    @NotNull
    private String psxNumber;

    @Schema(accessMode = READ_ONLY, requiredMode = REQUIRED, description = "ConstructionSite PSX Number")
    @Size(max = 50)
    @NotNull
    private String constructionSitePsxNumber;

    @Schema(accessMode = READ_ONLY, requiredMode = REQUIRED, description = "ReleaseOrder PSX Number")
    @Size(max = 50)
    @NotNull
    private String releaseOrderPsxNumber;

    @Schema(accessMode = READ_ONLY, requiredMode = REQUIRED, description = "Construction Site PSX Reference Id")
    @NotNull
    private String constructionSiteReferenceId;

    @Schema(accessMode = READ_ONLY, requiredMode = REQUIRED, description = "Release Order PSX Reference Id")
    @NotNull
    private String releaseOrderReferenceId;

    /**
     * The three project numbers and the order number below allow up to 250 characters, five times
     * the limit on the PSX numbers above.
     */
    @Schema(accessMode = READ_ONLY, requiredMode = REQUIRED, description = "Primary Project Number of Root Entity")
    @Size(max = 250)
    @NotNull
    private String projectNumber;

    @Schema(accessMode = READ_ONLY, requiredMode = REQUIRED, description = "CS Project Number")
    @Size(max = 250)
    @NotNull
    private String constructionSiteProjectNumber;

    @Schema(accessMode = READ_ONLY, requiredMode = REQUIRED, description = "RO Project Number")
    @Size(max = 250)
    @NotNull
    private String releaseOrderProjectNumber;

    @Schema(accessMode = READ_ONLY, requiredMode = REQUIRED, description = "ReleaseOrder.Order Number from the Customer")
    @Size(max = 250)
    @NotNull
    private String releaseOrderOrderNumber;

    @Schema(accessMode = READ_ONLY, requiredMode = REQUIRED, description = "Calculated Place/Location of the Construction Site")
    @Size(max = 250)
    @NotNull
    private String location;

    @Schema(accessMode = READ_ONLY, requiredMode = REQUIRED, description = "State of the PSX Construction Site", allowableValues = {
            "UNKNOWN", "PLANNED", "NEW", "IN_PROGRESS", "OUTAGE", "FINISHED", "SENT", "CANCELLED", "ARCHIVED", "DELETED" })
    @Size(max = 250)
    @NotEmpty
    private String constructionSiteStateName;

    /**
     * The release order list has six names, each of which also appears in the construction site
     * list; it lacks UNKNOWN, OUTAGE, FINISHED and SENT.
     */
    @Schema(accessMode = READ_ONLY, requiredMode = REQUIRED, description = "State of the PSX Release Order", allowableValues = {
            "PLANNED", "NEW", "IN_PROGRESS", "ARCHIVED", "CANCELLED", "DELETED" })
    @Size(max = 250)
    @NotEmpty
    private String releaseOrderStateName;

    /**
     * The class stores this value as set and does not compute it; per the schema description it is
     * the construction site state when that is non-null and the release order state otherwise,
     * e.g. null and "NEW" give "NEW". Its allowed list equals the construction site list, which
     * already covers all six release order names.
     */
    @Schema(accessMode = READ_ONLY, requiredMode = REQUIRED, description = "Effective State of the PSX Entity firstNonNull(CS // RO)", allowableValues = {
            "UNKNOWN", "PLANNED", "NEW", "IN_PROGRESS", "OUTAGE", "FINISHED", "SENT", "CANCELLED", "ARCHIVED", "DELETED" })
    @Size(max = 250)
    @NotEmpty
    private String effectiveStateName;

    @Schema(accessMode = READ_ONLY, requiredMode = REQUIRED, description = "Name")
    @Size(max = 250)
    @NotEmpty
    private String name;

    /**
     * Getters return the stored references unchanged; none substitutes a default, so an unset
     * field reads as null.
     */
    public Long getReferenceId() {
        return this.referenceId;
    }

    public String getPsxNumber() {
        return this.psxNumber;
    }

    public String getConstructionSitePsxNumber() {
        return this.constructionSitePsxNumber;
    }

    public String getReleaseOrderPsxNumber() {
        return this.releaseOrderPsxNumber;
    }

    public String getConstructionSiteReferenceId() {
        return this.constructionSiteReferenceId;
    }

    public String getReleaseOrderReferenceId() {
        return this.releaseOrderReferenceId;
    }

    public String getProjectNumber() {
        return this.projectNumber;
    }

    public String getConstructionSiteProjectNumber() {
        return this.constructionSiteProjectNumber;
    }

    public String getReleaseOrderProjectNumber() {
        return this.releaseOrderProjectNumber;
    }

    public String getReleaseOrderOrderNumber() {
        return this.releaseOrderOrderNumber;
    }

    public String getLocation() {
        return this.location;
    }

    public String getConstructionSiteStateName() {
        return this.constructionSiteStateName;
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
     * Setters assign without checks or trimming; constraint violations surface only when a
     * validator is run on the object, not at the time of the call.
     */
    public void setReferenceId(final Long referenceId) {
        this.referenceId = referenceId;
    }

    public void setPsxNumber(final String psxNumber) {
        this.psxNumber = psxNumber;
    }

    public void setConstructionSitePsxNumber(final String constructionSitePsxNumber) {
        this.constructionSitePsxNumber = constructionSitePsxNumber;
    }

    public void setReleaseOrderPsxNumber(final String releaseOrderPsxNumber) {
        this.releaseOrderPsxNumber = releaseOrderPsxNumber;
    }

    public void setConstructionSiteReferenceId(final String constructionSiteReferenceId) {
        this.constructionSiteReferenceId = constructionSiteReferenceId;
    }

    public void setReleaseOrderReferenceId(final String releaseOrderReferenceId) {
        this.releaseOrderReferenceId = releaseOrderReferenceId;
    }

    public void setProjectNumber(final String projectNumber) {
        this.projectNumber = projectNumber;
    }

    public void setConstructionSiteProjectNumber(final String constructionSiteProjectNumber) {
        this.constructionSiteProjectNumber = constructionSiteProjectNumber;
    }

    public void setReleaseOrderProjectNumber(final String releaseOrderProjectNumber) {
        this.releaseOrderProjectNumber = releaseOrderProjectNumber;
    }

    public void setReleaseOrderOrderNumber(final String releaseOrderOrderNumber) {
        this.releaseOrderOrderNumber = releaseOrderOrderNumber;
    }

    public void setLocation(final String location) {
        this.location = location;
    }

    public void setConstructionSiteStateName(final String constructionSiteStateName) {
        this.constructionSiteStateName = constructionSiteStateName;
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
        // String concatenation turns a null field into the text "null", so unset fields print
        // rather than throw; values appear in field declaration order.
        return "PsxConstructionSiteCommon(referenceId=" + this.getReferenceId() + ", psxNumber=" + this.getPsxNumber() + ", constructionSitePsxNumber=" + this.getConstructionSitePsxNumber() + ", releaseOrderPsxNumber=" + this.getReleaseOrderPsxNumber() + ", constructionSiteReferenceId=" + this.getConstructionSiteReferenceId() + ", releaseOrderReferenceId=" + this.getReleaseOrderReferenceId() + ", projectNumber=" + this.getProjectNumber() + ", constructionSiteProjectNumber=" + this.getConstructionSiteProjectNumber() + ", releaseOrderProjectNumber=" + this.getReleaseOrderProjectNumber() + ", releaseOrderOrderNumber=" + this.getReleaseOrderOrderNumber() + ", location=" + this.getLocation() + ", constructionSiteStateName=" + this.getConstructionSiteStateName() + ", releaseOrderStateName=" + this.getReleaseOrderStateName() + ", effectiveStateName=" + this.getEffectiveStateName() + ", name=" + this.getName() + ")";
    }

}
