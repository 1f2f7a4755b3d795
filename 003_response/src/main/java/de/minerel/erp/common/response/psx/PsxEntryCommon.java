/*
 * Represents one PSX entry, a construction site or a release order as named by entityType, for
 * autocomplete-style responses that pair a text to display with a text to select and a flag
 * telling whether the entry may be used. It extends EntityBaseCommon and repeats the identifier,
 * project, location and state fields of the construction-site model, adding an entity id, an
 * effective PSX number, the two autocomplete texts, a disabled flag and a stage id. Values arrive
 * only through setters in any order and are read back through getters; nothing is derived inside
 * the class. Schema annotations shape the API document, and the Jakarta constraints act only when
 * a validator checks the object.
 */
package de.minerel.erp.common.response.psx;

import de.minerel.erp.common.response.EntityBaseCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import static io.swagger.v3.oas.annotations.media.Schema.AccessMode.READ_ONLY;
import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

@Schema(description = "All Entry Details")
public class PsxEntryCommon
        extends EntityBaseCommon {

    /**
     * Read together with entityType, whose documented values name which of the two kinds of record
     * this id belongs to.
     */
    @Schema(accessMode = READ_ONLY, requiredMode = REQUIRED, description = "Entry Id")
    @NotNull
    private Long entityId;

    @Schema(accessMode = READ_ONLY, requiredMode = REQUIRED, description = "Entry Type", allowableValues = {
            "CONSTRUCTION_SITE", "RELEASE_ORDER" })
    @NotNull
    private String entityType;

    @Schema(accessMode = READ_ONLY, requiredMode = REQUIRED, description = "Primary PSX Number of Root Entity")
    @Size(max = 50)
    @NotNull
    private String psxNumber;

    @Schema(accessMode = READ_ONLY, description = "Calculated: FirstNonBlank(CS.psxNumber, RO.psxNumber)")
    @NotNull
    @Size(max = 50)
    private String effectivePsxNumber;

    @Schema(accessMode = READ_ONLY, requiredMode = REQUIRED, description = "ConstructionSite PSX Number")
    @Size(max = 50)
    @NotNull
    private String constructionSitePsxNumber;

    @Schema(accessMode = READ_ONLY, requiredMode = REQUIRED, description = "ReleaseOrder PSX Number")
    @Size(max = 50)
    @NotNull
    private String releaseOrderPsxNumber;

    /**
     * The two reference ids have no length limit, only a non-null check.
     */
    @Schema(accessMode = READ_ONLY, requiredMode = REQUIRED, description = "Construction Site PSX Reference Id")
    @NotNull
    private String constructionSiteReferenceId;

    @Schema(accessMode = READ_ONLY, requiredMode = REQUIRED, description = "Release Order PSX Reference Id")
    @NotNull
    private String releaseOrderReferenceId;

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

    @Schema(accessMode = READ_ONLY, requiredMode = REQUIRED, description = "State of the PSX Release Order", allowableValues = {
            "PLANNED", "NEW", "IN_PROGRESS", "ARCHIVED", "CANCELLED", "DELETED" })
    @Size(max = 250)
    @NotEmpty
    private String releaseOrderStateName;

    /**
     * Stored, not computed; its documented list matches the construction site list, which contains
     * every release order name, so a value taken from either state fits it.
     */
    @Schema(accessMode = READ_ONLY, requiredMode = REQUIRED, description = "Effective State of the PSX Entity firstNonNull(CS // RO)", allowableValues = {
            "UNKNOWN", "PLANNED", "NEW", "IN_PROGRESS", "OUTAGE", "FINISHED", "SENT", "CANCELLED", "ARCHIVED", "DELETED" })
    @Size(max = 250)
    @NotEmpty
    private String effectiveStateName;

    /**
     * namePreview is the text shown in the suggestion list and nameSelect the text used once an
     * entry is picked; keeping two fields lets the shown and the chosen text differ.
     */
    @Schema(accessMode = READ_ONLY, requiredMode = REQUIRED, description = "Autocomplete Value to be shown in AC")
    @Size(max = 250)
    @NotEmpty
    private String namePreview;

    @Schema(accessMode = READ_ONLY, requiredMode = REQUIRED, description = "Autocomplete Value to be selected")
    @Size(max = 250)
    @NotEmpty
    private String nameSelect;

    /**
     * Boxed Boolean: validation rejects null, but a caller unboxing getFlagDisabled() into a
     * boolean gets a NullPointerException if it was never set.
     */
    @Schema(accessMode = READ_ONLY, requiredMode = REQUIRED, description = "Flag whether the Value can be used")
    @NotNull
    private Boolean flagDisabled;

    @Schema(accessMode = READ_ONLY, description = "The Stage Id")
    @NotNull
    private Long stageId;

    /**
     * Getters return the stored values unchanged; unset fields read as null.
     */
    public Long getEntityId() {
        return this.entityId;
    }

    public String getEntityType() {
        return this.entityType;
    }

    public String getPsxNumber() {
        return this.psxNumber;
    }

    public String getEffectivePsxNumber() {
        return this.effectivePsxNumber;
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

    public String getNamePreview() {
        return this.namePreview;
    }

    public String getNameSelect() {
        return this.nameSelect;
    }

    /**
     * Returns the wrapper type, not a primitive, so an unset flag stays visible to callers as
     * null.
     */
    public Boolean getFlagDisabled() {
        return this.flagDisabled;
    }

    public Long getStageId() {
        return this.stageId;
    }

    /**
     * Setters store the argument without checks; the annotations above are not enforced at this
     * point.
     */
    public void setEntityId(final Long entityId) {
        this.entityId = entityId;
    }

    public void setEntityType(final String entityType) {
        this.entityType = entityType;
    }

    public void setPsxNumber(final String psxNumber) {
        this.psxNumber = psxNumber;
    }

    public void setEffectivePsxNumber(final String effectivePsxNumber) {
        this.effectivePsxNumber = effectivePsxNumber;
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

    public void setNamePreview(final String namePreview) {
        this.namePreview = namePreview;
    }

    public void setNameSelect(final String nameSelect) {
        this.nameSelect = nameSelect;
    }

    public void setFlagDisabled(final Boolean flagDisabled) {
        this.flagDisabled = flagDisabled;
    }

    public void setStageId(final Long stageId) {
        this.stageId = stageId;
    }

    @Override
    public String toString() {
        // Lists only fields declared in this class and does not call super.toString(), so state
        // inherited from EntityBaseCommon does not appear; null values print as "null".
        return "PsxEntryCommon(entityId=" + this.getEntityId() + ", entityType=" + this.getEntityType() + ", psxNumber=" + this.getPsxNumber() + ", effectivePsxNumber=" + this.getEffectivePsxNumber() + ", constructionSitePsxNumber=" + this.getConstructionSitePsxNumber() + ", releaseOrderPsxNumber=" + this.getReleaseOrderPsxNumber() + ", constructionSiteReferenceId=" + this.getConstructionSiteReferenceId() + ", releaseOrderReferenceId=" + this.getReleaseOrderReferenceId() + ", projectNumber=" + this.getProjectNumber() + ", constructionSiteProjectNumber=" + this.getConstructionSiteProjectNumber() + ", releaseOrderProjectNumber=" + this.getReleaseOrderProjectNumber() + ", releaseOrderOrderNumber=" + this.getReleaseOrderOrderNumber() + ", location=" + this.getLocation() + ", constructionSiteStateName=" + this.getConstructionSiteStateName() + ", releaseOrderStateName=" + this.getReleaseOrderStateName() + ", effectiveStateName=" + this.getEffectiveStateName() + ", namePreview=" + this.getNamePreview() + ", nameSelect=" + this.getNameSelect() + ", flagDisabled=" + this.getFlagDisabled() + ", stageId=" + this.getStageId() + ")";
    }

}
