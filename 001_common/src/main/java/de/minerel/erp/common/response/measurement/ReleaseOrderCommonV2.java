/*
 * Carries one release order's read-only response data as a mutable bean: the order's own name and
 * origin, its links to a measurement and a stage, mirrored PSX identifiers, numbers and states,
 * and the measurement's assigned user. Every field has an OpenAPI schema annotation, and some have
 * Jakarta Bean Validation constraints; both are annotations that only a schema generator or a
 * validator acts on. Values enter through the setters, which store their argument unchanged, and
 * are read back through the getters. equals, hashCode and toString read all 28 declared fields
 * through those getters, and equals and hashCode also fold in the inherited EntityBaseCommon
 * result.
 */
package de.minerel.erp.common.response.measurement;

import de.minerel.erp.common.response.EntityBaseCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import static io.swagger.v3.oas.annotations.media.Schema.AccessMode.READ_ONLY;
import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

/**
 * The schema description names this model in the generated API docs. Beyond accessors and value
 * semantics the class has no behavior, and EntityBaseCommon takes part in equality and hashing
 * through the super calls.
 */
@Schema(description = "Release Order Details")
public class ReleaseOrderCommonV2 extends EntityBaseCommon {

    /**
     * Nullable link to the owning measurement. READ_ONLY marks the property as output-only in the
     * OpenAPI schema, but setMeasurementId still accepts any value at runtime.
     */
    @Schema(accessMode = READ_ONLY, description = "The Measurement, this Release Order is assigned to")
    private Long measurementId;

    /**
     * Free text with no validation constraint, so null, empty and any length pass.
     */
    @Schema(accessMode = READ_ONLY, description = "The Number, this Release Order is assigned to")
    private String measurementNumber;

    @Schema(accessMode = READ_ONLY, requiredMode = REQUIRED, description = "Name of the Release Order")
    @NotNull
    @Size(min = 0, max = 250)
    private String name;

    @Schema(accessMode = READ_ONLY, requiredMode = REQUIRED, description = "Internal Id for the Quotation")
    private Long stageId;

    @Schema(accessMode = READ_ONLY, requiredMode = REQUIRED, description = "Unique Numeric Key for the Quotation")
    @Size(max = 50)
    private String stageNumber;

    /**
     * The two allowableValues appear only in the documentation. The field is a plain String, so
     * setOrigin accepts any other text or null, and no validator checks membership.
     */
    @Schema(accessMode = READ_ONLY, requiredMode = REQUIRED, description = "Origin", allowableValues = {
            "PSS",
            "PSX"
    })
    private String origin;

    /**
     * Boxed Long, so it can be null; equals compares it by value, not by reference.
     */
    @Schema(accessMode = READ_ONLY, requiredMode = REQUIRED, description = "PSX: Entity ID")
    private Long psxEntityId;

    @Schema(accessMode = READ_ONLY, requiredMode = REQUIRED, description = "PSX: Entity Type", allowableValues = {
            "RELEASE_ORDER",
            "CONSTRUCTION_SITE"
    })
    @Size(max = 50)
    private String psxEntityType;

    /**
     * Bounded to 50 characters like the other PSX numbers. The reference and project fields below
     * allow 250.
     */
    @Schema(accessMode = READ_ONLY, requiredMode = REQUIRED, description = "PSX: PsxNumber of the primary entity")
    @Size(max = 50)
    private String psxNumber;

    /**
     * The "if CS" condition in the description is not enforced here; the field can be set or left
     * null whatever psxEntityType holds.
     */
    @Schema(accessMode = READ_ONLY, requiredMode = REQUIRED, description = "PSX: PsxNumber of the ConstructionSite (if CS)")
    @Size(max = 50)
    private String psxConstructionSitePsxNumber;

    /**
     * Nullable like the construction-site number above. These two are the sources named for
     * psxEffectivePsxNumber.
     */
    @Schema(accessMode = READ_ONLY, requiredMode = REQUIRED, description = "PSX: PsxNumber of the ReleaseOrder (if RO OR CS)")
    @Size(max = 50)
    private String psxReleaseOrderPsxNumber;

    @Schema(accessMode = READ_ONLY, description = "Calculated: FirstNonBlank(CS.psxNumber, RO.psxNumber)")
    @NotNull
    @Size(max = 50)
    private String psxEffectivePsxNumber;

    /**
     * Reference ids allow up to 250 characters, five times the 50 allowed for PSX numbers, and
     * have no null check.
     */
    @Schema(accessMode = READ_ONLY, requiredMode = REQUIRED, description = "PSX: CS ReferenceId (DB: constructionSite.id of PSX)")
    @Size(max = 250)
    private String psxConstructionSiteReferenceId;

    /**
     * Same bound and nullability as the construction-site reference id. equals compares the two
     * separately, so swapping their values produces a different object.
     */
    @Schema(accessMode = READ_ONLY, requiredMode = REQUIRED, description = "PSX: RO ReferenceId (DB: releaseOrder.id of PSX)")
    @Size(max = 250)
    private String psxReleaseOrderReferenceId;

    /**
     * Project number of whichever entity is primary. It is stored independently of the two
     * entity-specific project numbers that follow, and nothing keeps them in sync.
     */
    @Schema(accessMode = READ_ONLY, requiredMode = REQUIRED, description = "PSX: ProjectNumber of primary entity (CS OR RO)")
    @Size(max = 250)
    private String psxProjectNumber;

    /**
     * Nullable, 250-character bound. No check ties its presence to psxEntityType.
     */
    @Schema(accessMode = READ_ONLY, requiredMode = REQUIRED, description = "PSX: ProjectNumber of ConstructionSite (if CS)")
    @Size(max = 250)
    private String psxConstructionSiteProjectNumber;

    /**
     * Nullable, 250-character bound, set and read only through its own accessor pair.
     */
    @Schema(accessMode = READ_ONLY, requiredMode = REQUIRED, description = "PSX: ProjectNumber of ReleaseOrder (if CS OR RO)")
    @Size(max = 250)
    private String psxReleaseOrderProjectNumber;

    /**
     * Raw order number from the release order. effectiveOrderNumber is kept in a separate field.
     */
    @Schema(accessMode = READ_ONLY, requiredMode = REQUIRED, description = "PSX: ReleaseOrder.orderNumber")
    @Size(max = 250)
    private String psxReleaseOrderOrderNumber;

    @Schema(accessMode = READ_ONLY, requiredMode = REQUIRED, description = "Effective Order Number firstNonBlank(ro.psxOrderNumber, Stage.primaryOrderNumber)")
    @Size(max = 250)
    private String effectiveOrderNumber;

    /**
     * Marked as calculated in its description, but this class only holds the value handed to its
     * setter.
     */
    @Schema(accessMode = READ_ONLY, requiredMode = REQUIRED, description = "PSX: ConstructionSite.location (calculated)")
    @Size(max = 250)
    private String psxConstructionSiteLocation;

    @Schema(accessMode = READ_ONLY, requiredMode = REQUIRED, description = "PSX: ConstructionSite.state (if CS)", allowableValues = {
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
    private String psxConstructionSiteStateName;

    /**
     * The seven listed names are a subset of the ten construction-site states, without OUTAGE,
     * FINISHED and SENT. Membership is again not checked.
     */
    @Schema(accessMode = READ_ONLY, requiredMode = REQUIRED, description = "PSX: ReleaseOrder.state  (if CS OR RO)", allowableValues = {
            "UNKNOWN",
            "PLANNED",
            "NEW",
            "IN_PROGRESS",
            "ARCHIVED",
            "CANCELLED",
            "DELETED"
    })
    @Size(max = 250)
    private String psxReleaseOrderStateName;

    @Schema(accessMode = READ_ONLY, requiredMode = REQUIRED, description = "Effective State of the PSX Entity firstNonNull(CS // RO)", allowableValues = {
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
    @NotEmpty
    private String psxEffectiveStateName;

    @Schema(accessMode = READ_ONLY, requiredMode = REQUIRED, description = "Flag whether the Value can be used")
    @NotNull
    private Boolean psxFlagDisabled;

    /**
     * Nullable id of the measurement's assigned user. It is compared and hashed like every other
     * field.
     */
    @Schema(accessMode = READ_ONLY, description = "The Assigned User Id in the referenced Measurement")
    private Long measurementAssignedUserId;

    /**
     * Plain name text with no length or null constraint.
     */
    @Schema(accessMode = READ_ONLY, description = "The Assigned User Firstname in the referenced Measurement")
    private String measurementAssignedUserFirstName;

    /**
     * Plain name text, with the same lack of constraints as the first name.
     */
    @Schema(accessMode = READ_ONLY, description = "The Assigned User Lastname in the referenced Measurement")
    private String measurementAssignedUserLastName;

    /**
     * Boxed Integer, so an unset value is null rather than 0.
     */
    @Schema(accessMode = READ_ONLY, description = "The Assigned User Personal Number in the referenced Measurement")
    private Integer measurementAssignedUserPersonalNumber;


    /**
     * The getters return the stored reference directly. equals, hashCode and toString go through
     * them, so a subclass overriding a getter changes what those methods compare, hash and print.
     */
    public Long getMeasurementId() {
        return this.measurementId;
    }

    public String getMeasurementNumber() {
        return this.measurementNumber;
    }

    public String getName() {
        return this.name;
    }

    public Long getStageId() {
        return this.stageId;
    }

    public String getStageNumber() {
        return this.stageNumber;
    }

    public String getOrigin() {
        return this.origin;
    }

    public Long getPsxEntityId() {
        return this.psxEntityId;
    }

    public String getPsxEntityType() {
        return this.psxEntityType;
    }

    public String getPsxNumber() {
        return this.psxNumber;
    }

    public String getPsxConstructionSitePsxNumber() {
        return this.psxConstructionSitePsxNumber;
    }

    public String getPsxReleaseOrderPsxNumber() {
        return this.psxReleaseOrderPsxNumber;
    }

    public String getPsxEffectivePsxNumber() {
        return this.psxEffectivePsxNumber;
    }

    public String getPsxConstructionSiteReferenceId() {
        return this.psxConstructionSiteReferenceId;
    }

    public String getPsxReleaseOrderReferenceId() {
        return this.psxReleaseOrderReferenceId;
    }

    public String getPsxProjectNumber() {
        return this.psxProjectNumber;
    }

    public String getPsxConstructionSiteProjectNumber() {
        return this.psxConstructionSiteProjectNumber;
    }

    public String getPsxReleaseOrderProjectNumber() {
        return this.psxReleaseOrderProjectNumber;
    }

    public String getPsxReleaseOrderOrderNumber() {
        return this.psxReleaseOrderOrderNumber;
    }

    public String getEffectiveOrderNumber() {
        return this.effectiveOrderNumber;
    }

    public String getPsxConstructionSiteLocation() {
        return this.psxConstructionSiteLocation;
    }

    public String getPsxConstructionSiteStateName() {
        return this.psxConstructionSiteStateName;
    }

    public String getPsxReleaseOrderStateName() {
        return this.psxReleaseOrderStateName;
    }

    public String getPsxEffectiveStateName() {
        return this.psxEffectiveStateName;
    }

    /**
     * Returns the boxed value. Assigning it to a primitive boolean throws NullPointerException
     * when the flag was never set.
     */
    public Boolean getPsxFlagDisabled() {
        return this.psxFlagDisabled;
    }

    public Long getMeasurementAssignedUserId() {
        return this.measurementAssignedUserId;
    }

    public String getMeasurementAssignedUserFirstName() {
        return this.measurementAssignedUserFirstName;
    }

    public String getMeasurementAssignedUserLastName() {
        return this.measurementAssignedUserLastName;
    }

    /**
     * Auto-unboxing this result to int throws NullPointerException when the value is unset.
     */
    public Integer getMeasurementAssignedUserPersonalNumber() {
        return this.measurementAssignedUserPersonalNumber;
    }

    /**
     * The setters perform no checks and no derivation. Because hashCode covers every field,
     * changing any field after the object is placed in a HashSet or used as a HashMap key changes
     * its hash and can make it unfindable there.
     */
    public void setMeasurementId(final Long measurementId) {
        this.measurementId = measurementId;
    }

    public void setMeasurementNumber(final String measurementNumber) {
        this.measurementNumber = measurementNumber;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setStageId(final Long stageId) {
        this.stageId = stageId;
    }

    public void setStageNumber(final String stageNumber) {
        this.stageNumber = stageNumber;
    }

    public void setOrigin(final String origin) {
        this.origin = origin;
    }

    public void setPsxEntityId(final Long psxEntityId) {
        this.psxEntityId = psxEntityId;
    }

    public void setPsxEntityType(final String psxEntityType) {
        this.psxEntityType = psxEntityType;
    }

    public void setPsxNumber(final String psxNumber) {
        this.psxNumber = psxNumber;
    }

    public void setPsxConstructionSitePsxNumber(final String psxConstructionSitePsxNumber) {
        this.psxConstructionSitePsxNumber = psxConstructionSitePsxNumber;
    }

    public void setPsxReleaseOrderPsxNumber(final String psxReleaseOrderPsxNumber) {
        this.psxReleaseOrderPsxNumber = psxReleaseOrderPsxNumber;
    }

    /**
     * Stores the effective number as given. Callers that change either PSX source number need to
     * set this one too if the two are to stay consistent.
     */
    public void setPsxEffectivePsxNumber(final String psxEffectivePsxNumber) {
        this.psxEffectivePsxNumber = psxEffectivePsxNumber;
    }

    public void setPsxConstructionSiteReferenceId(final String psxConstructionSiteReferenceId) {
        this.psxConstructionSiteReferenceId = psxConstructionSiteReferenceId;
    }

    public void setPsxReleaseOrderReferenceId(final String psxReleaseOrderReferenceId) {
        this.psxReleaseOrderReferenceId = psxReleaseOrderReferenceId;
    }

    public void setPsxProjectNumber(final String psxProjectNumber) {
        this.psxProjectNumber = psxProjectNumber;
    }

    public void setPsxConstructionSiteProjectNumber(final String psxConstructionSiteProjectNumber) {
        this.psxConstructionSiteProjectNumber = psxConstructionSiteProjectNumber;
    }

    public void setPsxReleaseOrderProjectNumber(final String psxReleaseOrderProjectNumber) {
        this.psxReleaseOrderProjectNumber = psxReleaseOrderProjectNumber;
    }

    public void setPsxReleaseOrderOrderNumber(final String psxReleaseOrderOrderNumber) {
        this.psxReleaseOrderOrderNumber = psxReleaseOrderOrderNumber;
    }

    public void setEffectiveOrderNumber(final String effectiveOrderNumber) {
        this.effectiveOrderNumber = effectiveOrderNumber;
    }

    public void setPsxConstructionSiteLocation(final String psxConstructionSiteLocation) {
        this.psxConstructionSiteLocation = psxConstructionSiteLocation;
    }

    public void setPsxConstructionSiteStateName(final String psxConstructionSiteStateName) {
        this.psxConstructionSiteStateName = psxConstructionSiteStateName;
    }

    public void setPsxReleaseOrderStateName(final String psxReleaseOrderStateName) {
        this.psxReleaseOrderStateName = psxReleaseOrderStateName;
    }

    /**
     * Stored verbatim. A value outside the documented state list is accepted here and also by
     * validation, as long as it is non-empty.
     */
    public void setPsxEffectiveStateName(final String psxEffectiveStateName) {
        this.psxEffectiveStateName = psxEffectiveStateName;
    }

    public void setPsxFlagDisabled(final Boolean psxFlagDisabled) {
        this.psxFlagDisabled = psxFlagDisabled;
    }

    public void setMeasurementAssignedUserId(final Long measurementAssignedUserId) {
        this.measurementAssignedUserId = measurementAssignedUserId;
    }

    public void setMeasurementAssignedUserFirstName(final String measurementAssignedUserFirstName) {
        this.measurementAssignedUserFirstName = measurementAssignedUserFirstName;
    }

    public void setMeasurementAssignedUserLastName(final String measurementAssignedUserLastName) {
        this.measurementAssignedUserLastName = measurementAssignedUserLastName;
    }

    public void setMeasurementAssignedUserPersonalNumber(final Integer measurementAssignedUserPersonalNumber) {
        this.measurementAssignedUserPersonalNumber = measurementAssignedUserPersonalNumber;
    }

    /**
     * Value equality over every declared field plus the inherited state. It returns at the first
     * mismatch, checking boxed numbers and the flag before the strings, the same order hashCode
     * uses.
     */
    @Override
    public boolean equals(final Object o) {
        // The identity shortcut skips all 28 field comparisons when an object is compared with
        // itself.
        if (o == this) return true;
        // instanceof is false for null, so equals(null) returns false without a null check.
        if (!(o instanceof ReleaseOrderCommonV2)) return false;
        final ReleaseOrderCommonV2 other = (ReleaseOrderCommonV2) o;
        // Asks the other object whether it accepts this type. If a subclass overrides canEqual to
        // reject plain ReleaseOrderCommonV2 instances, both a.equals(b) and b.equals(a) return
        // false, which keeps equality symmetric.
        if (!other.canEqual(this)) return false;
        // The inherited EntityBaseCommon comparison must also hold. Two objects whose fields here
        // all match can still be unequal because of base-class state.
        if (!super.equals(o)) return false;
        final Object this$measurementId = this.getMeasurementId();
        final Object other$measurementId = other.getMeasurementId();
        // Null-safe comparison: two nulls match, a null against a non-null fails, and otherwise
        // equals() compares values. For example, two separately boxed Long 1000 values are equal
        // here even though == on them may be false.
        if (this$measurementId == null ? other$measurementId != null : !this$measurementId.equals(other$measurementId))
            return false;
        final Object this$stageId = this.getStageId();
        final Object other$stageId = other.getStageId();
        // Same null-safe pattern. A stage id of 5 against a null stage id returns false
        // immediately.
        if (this$stageId == null ? other$stageId != null : !this$stageId.equals(other$stageId)) return false;
        final Object this$psxEntityId = this.getPsxEntityId();
        final Object other$psxEntityId = other.getPsxEntityId();
        if (this$psxEntityId == null ? other$psxEntityId != null : !this$psxEntityId.equals(other$psxEntityId))
            return false;
        final Object this$psxFlagDisabled = this.getPsxFlagDisabled();
        final Object other$psxFlagDisabled = other.getPsxFlagDisabled();
        // Boolean.equals compares the wrapped values, so TRUE against FALSE fails, and a null flag
        // matches only another null flag.
        if (this$psxFlagDisabled == null ? other$psxFlagDisabled != null : !this$psxFlagDisabled.equals(other$psxFlagDisabled))
            return false;
        final Object this$measurementAssignedUserId = this.getMeasurementAssignedUserId();
        final Object other$measurementAssignedUserId = other.getMeasurementAssignedUserId();
        if (this$measurementAssignedUserId == null ? other$measurementAssignedUserId != null : !this$measurementAssignedUserId.equals(other$measurementAssignedUserId))
            return false;
        final Object this$measurementAssignedUserPersonalNumber = this.getMeasurementAssignedUserPersonalNumber();
        final Object other$measurementAssignedUserPersonalNumber = other.getMeasurementAssignedUserPersonalNumber();
        // Integer comparison by value. It follows the same null rule as the Long ids.
        if (this$measurementAssignedUserPersonalNumber == null ? other$measurementAssignedUserPersonalNumber != null : !this$measurementAssignedUserPersonalNumber.equals(other$measurementAssignedUserPersonalNumber))
            return false;
        final Object this$measurementNumber = this.getMeasurementNumber();
        final Object other$measurementNumber = other.getMeasurementNumber();
        if (this$measurementNumber == null ? other$measurementNumber != null : !this$measurementNumber.equals(other$measurementNumber))
            return false;
        final Object this$name = this.getName();
        final Object other$name = other.getName();
        // String.equals is case-sensitive, so names "ro-1" and "RO-1" make two objects unequal.
        if (this$name == null ? other$name != null : !this$name.equals(other$name)) return false;
        final Object this$stageNumber = this.getStageNumber();
        final Object other$stageNumber = other.getStageNumber();
        if (this$stageNumber == null ? other$stageNumber != null : !this$stageNumber.equals(other$stageNumber))
            return false;
        final Object this$origin = this.getOrigin();
        final Object other$origin = other.getOrigin();
        if (this$origin == null ? other$origin != null : !this$origin.equals(other$origin)) return false;
        final Object this$psxEntityType = this.getPsxEntityType();
        final Object other$psxEntityType = other.getPsxEntityType();
        if (this$psxEntityType == null ? other$psxEntityType != null : !this$psxEntityType.equals(other$psxEntityType))
            return false;
        final Object this$psxNumber = this.getPsxNumber();
        final Object other$psxNumber = other.getPsxNumber();
        if (this$psxNumber == null ? other$psxNumber != null : !this$psxNumber.equals(other$psxNumber)) return false;
        final Object this$psxConstructionSitePsxNumber = this.getPsxConstructionSitePsxNumber();
        final Object other$psxConstructionSitePsxNumber = other.getPsxConstructionSitePsxNumber();
        if (this$psxConstructionSitePsxNumber == null ? other$psxConstructionSitePsxNumber != null : !this$psxConstructionSitePsxNumber.equals(other$psxConstructionSitePsxNumber))
            return false;
        final Object this$psxReleaseOrderPsxNumber = this.getPsxReleaseOrderPsxNumber();
        final Object other$psxReleaseOrderPsxNumber = other.getPsxReleaseOrderPsxNumber();
        if (this$psxReleaseOrderPsxNumber == null ? other$psxReleaseOrderPsxNumber != null : !this$psxReleaseOrderPsxNumber.equals(other$psxReleaseOrderPsxNumber))
            return false;
        final Object this$psxEffectivePsxNumber = this.getPsxEffectivePsxNumber();
        final Object other$psxEffectivePsxNumber = other.getPsxEffectivePsxNumber();
        // The derived effective number is compared on its own. Two objects with identical source
        // numbers still differ if their stored effective values differ.
        if (this$psxEffectivePsxNumber == null ? other$psxEffectivePsxNumber != null : !this$psxEffectivePsxNumber.equals(other$psxEffectivePsxNumber))
            return false;
        final Object this$psxConstructionSiteReferenceId = this.getPsxConstructionSiteReferenceId();
        final Object other$psxConstructionSiteReferenceId = other.getPsxConstructionSiteReferenceId();
        if (this$psxConstructionSiteReferenceId == null ? other$psxConstructionSiteReferenceId != null : !this$psxConstructionSiteReferenceId.equals(other$psxConstructionSiteReferenceId))
            return false;
        final Object this$psxReleaseOrderReferenceId = this.getPsxReleaseOrderReferenceId();
        final Object other$psxReleaseOrderReferenceId = other.getPsxReleaseOrderReferenceId();
        if (this$psxReleaseOrderReferenceId == null ? other$psxReleaseOrderReferenceId != null : !this$psxReleaseOrderReferenceId.equals(other$psxReleaseOrderReferenceId))
            return false;
        final Object this$psxProjectNumber = this.getPsxProjectNumber();
        final Object other$psxProjectNumber = other.getPsxProjectNumber();
        if (this$psxProjectNumber == null ? other$psxProjectNumber != null : !this$psxProjectNumber.equals(other$psxProjectNumber))
            return false;
        final Object this$psxConstructionSiteProjectNumber = this.getPsxConstructionSiteProjectNumber();
        final Object other$psxConstructionSiteProjectNumber = other.getPsxConstructionSiteProjectNumber();
        if (this$psxConstructionSiteProjectNumber == null ? other$psxConstructionSiteProjectNumber != null : !this$psxConstructionSiteProjectNumber.equals(other$psxConstructionSiteProjectNumber))
            return false;
        final Object this$psxReleaseOrderProjectNumber = this.getPsxReleaseOrderProjectNumber();
        final Object other$psxReleaseOrderProjectNumber = other.getPsxReleaseOrderProjectNumber();
        if (this$psxReleaseOrderProjectNumber == null ? other$psxReleaseOrderProjectNumber != null : !this$psxReleaseOrderProjectNumber.equals(other$psxReleaseOrderProjectNumber))
            return false;
        final Object this$psxReleaseOrderOrderNumber = this.getPsxReleaseOrderOrderNumber();
        final Object other$psxReleaseOrderOrderNumber = other.getPsxReleaseOrderOrderNumber();
        if (this$psxReleaseOrderOrderNumber == null ? other$psxReleaseOrderOrderNumber != null : !this$psxReleaseOrderOrderNumber.equals(other$psxReleaseOrderOrderNumber))
            return false;
        final Object this$effectiveOrderNumber = this.getEffectiveOrderNumber();
        final Object other$effectiveOrderNumber = other.getEffectiveOrderNumber();
        // The effective order number is likewise compared independently of the raw PSX order
        // number above.
        if (this$effectiveOrderNumber == null ? other$effectiveOrderNumber != null : !this$effectiveOrderNumber.equals(other$effectiveOrderNumber))
            return false;
        final Object this$psxConstructionSiteLocation = this.getPsxConstructionSiteLocation();
        final Object other$psxConstructionSiteLocation = other.getPsxConstructionSiteLocation();
        if (this$psxConstructionSiteLocation == null ? other$psxConstructionSiteLocation != null : !this$psxConstructionSiteLocation.equals(other$psxConstructionSiteLocation))
            return false;
        final Object this$psxConstructionSiteStateName = this.getPsxConstructionSiteStateName();
        final Object other$psxConstructionSiteStateName = other.getPsxConstructionSiteStateName();
        if (this$psxConstructionSiteStateName == null ? other$psxConstructionSiteStateName != null : !this$psxConstructionSiteStateName.equals(other$psxConstructionSiteStateName))
            return false;
        final Object this$psxReleaseOrderStateName = this.getPsxReleaseOrderStateName();
        final Object other$psxReleaseOrderStateName = other.getPsxReleaseOrderStateName();
        if (this$psxReleaseOrderStateName == null ? other$psxReleaseOrderStateName != null : !this$psxReleaseOrderStateName.equals(other$psxReleaseOrderStateName))
            return false;
        final Object this$psxEffectiveStateName = this.getPsxEffectiveStateName();
        final Object other$psxEffectiveStateName = other.getPsxEffectiveStateName();
        // State names compare as exact strings, so "NEW" and "new" differ even though only
        // uppercase names are documented.
        if (this$psxEffectiveStateName == null ? other$psxEffectiveStateName != null : !this$psxEffectiveStateName.equals(other$psxEffectiveStateName))
            return false;
        final Object this$measurementAssignedUserFirstName = this.getMeasurementAssignedUserFirstName();
        final Object other$measurementAssignedUserFirstName = other.getMeasurementAssignedUserFirstName();
        if (this$measurementAssignedUserFirstName == null ? other$measurementAssignedUserFirstName != null : !this$measurementAssignedUserFirstName.equals(other$measurementAssignedUserFirstName))
            return false;
        final Object this$measurementAssignedUserLastName = this.getMeasurementAssignedUserLastName();
        final Object other$measurementAssignedUserLastName = other.getMeasurementAssignedUserLastName();
        // The last string comparison. The first name, last name, user id and personal number must
        // all match for the assigned user to count as the same.
        if (this$measurementAssignedUserLastName == null ? other$measurementAssignedUserLastName != null : !this$measurementAssignedUserLastName.equals(other$measurementAssignedUserLastName))
            return false;
        // Reached only when the base comparison and all 28 field comparisons have passed.
        return true;
    }

    /**
     * Hook used by equals in the other direction. Subclasses that add state can override it so
     * that a plain instance is never considered equal to them.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof ReleaseOrderCommonV2;
    }

    /**
     * Folds the same 28 fields as equals, in the same order, into one int. Objects that are equal
     * therefore always get the same hash.
     */
    @Override
    public int hashCode() {
        // Each step multiplies the running result by 59 before adding the next field's hash. This
        // makes the result depend on field order: swapping two field values usually changes the
        // hash.
        final int PRIME = 59;
        // Starting from the inherited hash keeps hashCode consistent with the super.equals check
        // in equals.
        int result = super.hashCode();
        final Object $measurementId = this.getMeasurementId();
        // Worked step: with a base hash h, a null measurementId gives h * 59 + 43, while
        // measurementId 7L gives h * 59 + 7, since Long's hash of 7 is 7. Int arithmetic wraps
        // silently on overflow.
        result = result * PRIME + ($measurementId == null ? 43 : $measurementId.hashCode());
        final Object $stageId = this.getStageId();
        result = result * PRIME + ($stageId == null ? 43 : $stageId.hashCode());
        final Object $psxEntityId = this.getPsxEntityId();
        result = result * PRIME + ($psxEntityId == null ? 43 : $psxEntityId.hashCode());
        final Object $psxFlagDisabled = this.getPsxFlagDisabled();
        // Boolean hashes are 1231 for true and 1237 for false, and null contributes 43, so each of
        // the three flag states moves the result differently.
        result = result * PRIME + ($psxFlagDisabled == null ? 43 : $psxFlagDisabled.hashCode());
        final Object $measurementAssignedUserId = this.getMeasurementAssignedUserId();
        result = result * PRIME + ($measurementAssignedUserId == null ? 43 : $measurementAssignedUserId.hashCode());
        final Object $measurementAssignedUserPersonalNumber = this.getMeasurementAssignedUserPersonalNumber();
        // A null personal number contributes 43, and an Integer contributes its own value. So a
        // personal number of 43 and a missing one hash alike here, and only equals tells them
        // apart.
        result = result * PRIME + ($measurementAssignedUserPersonalNumber == null ? 43 : $measurementAssignedUserPersonalNumber.hashCode());
        final Object $measurementNumber = this.getMeasurementNumber();
        result = result * PRIME + ($measurementNumber == null ? 43 : $measurementNumber.hashCode());
        final Object $name = this.getName();
        // String.hashCode depends on every character, so names differing only in case almost
        // always give different results.
        result = result * PRIME + ($name == null ? 43 : $name.hashCode());
        final Object $stageNumber = this.getStageNumber();
        result = result * PRIME + ($stageNumber == null ? 43 : $stageNumber.hashCode());
        final Object $origin = this.getOrigin();
        result = result * PRIME + ($origin == null ? 43 : $origin.hashCode());
        final Object $psxEntityType = this.getPsxEntityType();
        result = result * PRIME + ($psxEntityType == null ? 43 : $psxEntityType.hashCode());
        final Object $psxNumber = this.getPsxNumber();
        result = result * PRIME + ($psxNumber == null ? 43 : $psxNumber.hashCode());
        final Object $psxConstructionSitePsxNumber = this.getPsxConstructionSitePsxNumber();
        result = result * PRIME + ($psxConstructionSitePsxNumber == null ? 43 : $psxConstructionSitePsxNumber.hashCode());
        final Object $psxReleaseOrderPsxNumber = this.getPsxReleaseOrderPsxNumber();
        result = result * PRIME + ($psxReleaseOrderPsxNumber == null ? 43 : $psxReleaseOrderPsxNumber.hashCode());
        final Object $psxEffectivePsxNumber = this.getPsxEffectivePsxNumber();
        result = result * PRIME + ($psxEffectivePsxNumber == null ? 43 : $psxEffectivePsxNumber.hashCode());
        final Object $psxConstructionSiteReferenceId = this.getPsxConstructionSiteReferenceId();
        result = result * PRIME + ($psxConstructionSiteReferenceId == null ? 43 : $psxConstructionSiteReferenceId.hashCode());
        final Object $psxReleaseOrderReferenceId = this.getPsxReleaseOrderReferenceId();
        result = result * PRIME + ($psxReleaseOrderReferenceId == null ? 43 : $psxReleaseOrderReferenceId.hashCode());
        final Object $psxProjectNumber = this.getPsxProjectNumber();
        result = result * PRIME + ($psxProjectNumber == null ? 43 : $psxProjectNumber.hashCode());
        final Object $psxConstructionSiteProjectNumber = this.getPsxConstructionSiteProjectNumber();
        result = result * PRIME + ($psxConstructionSiteProjectNumber == null ? 43 : $psxConstructionSiteProjectNumber.hashCode());
        final Object $psxReleaseOrderProjectNumber = this.getPsxReleaseOrderProjectNumber();
        result = result * PRIME + ($psxReleaseOrderProjectNumber == null ? 43 : $psxReleaseOrderProjectNumber.hashCode());
        final Object $psxReleaseOrderOrderNumber = this.getPsxReleaseOrderOrderNumber();
        result = result * PRIME + ($psxReleaseOrderOrderNumber == null ? 43 : $psxReleaseOrderOrderNumber.hashCode());
        final Object $effectiveOrderNumber = this.getEffectiveOrderNumber();
        result = result * PRIME + ($effectiveOrderNumber == null ? 43 : $effectiveOrderNumber.hashCode());
        final Object $psxConstructionSiteLocation = this.getPsxConstructionSiteLocation();
        result = result * PRIME + ($psxConstructionSiteLocation == null ? 43 : $psxConstructionSiteLocation.hashCode());
        final Object $psxConstructionSiteStateName = this.getPsxConstructionSiteStateName();
        result = result * PRIME + ($psxConstructionSiteStateName == null ? 43 : $psxConstructionSiteStateName.hashCode());
        final Object $psxReleaseOrderStateName = this.getPsxReleaseOrderStateName();
        result = result * PRIME + ($psxReleaseOrderStateName == null ? 43 : $psxReleaseOrderStateName.hashCode());
        final Object $psxEffectiveStateName = this.getPsxEffectiveStateName();
        result = result * PRIME + ($psxEffectiveStateName == null ? 43 : $psxEffectiveStateName.hashCode());
        final Object $measurementAssignedUserFirstName = this.getMeasurementAssignedUserFirstName();
        result = result * PRIME + ($measurementAssignedUserFirstName == null ? 43 : $measurementAssignedUserFirstName.hashCode());
        final Object $measurementAssignedUserLastName = this.getMeasurementAssignedUserLastName();
        result = result * PRIME + ($measurementAssignedUserLastName == null ? 43 : $measurementAssignedUserLastName.hashCode());
        // The result is recomputed on every call from the current field values. Nothing is cached,
        // so it follows any setter change.
        return result;
    }

    /**
     * Builds a debug string from every declared field via the getters. It does not call
     * super.toString(), so inherited EntityBaseCommon state is not printed.
     */
    @Override
    public String toString() {
        // String concatenation prints null fields as the text "null", so an unset measurementId
        // appears as "measurementId=null".
        return "ReleaseOrderCommonV2(measurementId=" + this.getMeasurementId() + ", measurementNumber=" + this.getMeasurementNumber() + ", name=" + this.getName() + ", stageId=" + this.getStageId() + ", stageNumber=" + this.getStageNumber() + ", origin=" + this.getOrigin() + ", psxEntityId=" + this.getPsxEntityId() + ", psxEntityType=" + this.getPsxEntityType() + ", psxNumber=" + this.getPsxNumber() + ", psxConstructionSitePsxNumber=" + this.getPsxConstructionSitePsxNumber() + ", psxReleaseOrderPsxNumber=" + this.getPsxReleaseOrderPsxNumber() + ", psxEffectivePsxNumber=" + this.getPsxEffectivePsxNumber() + ", psxConstructionSiteReferenceId=" + this.getPsxConstructionSiteReferenceId() + ", psxReleaseOrderReferenceId=" + this.getPsxReleaseOrderReferenceId() + ", psxProjectNumber=" + this.getPsxProjectNumber() + ", psxConstructionSiteProjectNumber=" + this.getPsxConstructionSiteProjectNumber() + ", psxReleaseOrderProjectNumber=" + this.getPsxReleaseOrderProjectNumber() + ", psxReleaseOrderOrderNumber=" + this.getPsxReleaseOrderOrderNumber() + ", effectiveOrderNumber=" + this.getEffectiveOrderNumber() + ", psxConstructionSiteLocation=" + this.getPsxConstructionSiteLocation() + ", psxConstructionSiteStateName=" + this.getPsxConstructionSiteStateName() + ", psxReleaseOrderStateName=" + this.getPsxReleaseOrderStateName() + ", psxEffectiveStateName=" + this.getPsxEffectiveStateName() + ", psxFlagDisabled=" + this.getPsxFlagDisabled() + ", measurementAssignedUserId=" + this.getMeasurementAssignedUserId() + ", measurementAssignedUserFirstName=" + this.getMeasurementAssignedUserFirstName() + ", measurementAssignedUserLastName=" + this.getMeasurementAssignedUserLastName() + ", measurementAssignedUserPersonalNumber=" + this.getMeasurementAssignedUserPersonalNumber() + ")";
    }
}
