/*
 * Describes the order value of a single release order as a response model extending
 * EntityBaseCommon, together with that release order's reference id, PSX number, project number,
 * customer order number and state. Fields are set and read through plain accessors with no derived
 * values, and the Jakarta constraints apply only when a validator is run.
 */
package de.minerel.erp.common.response.psx;

import de.minerel.erp.common.response.EntityBaseCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.math.BigDecimal;

import static io.swagger.v3.oas.annotations.media.Schema.AccessMode.READ_ONLY;
import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

@Schema(description = "PSX Order Value Details")
public class PsxOrderValueCommon
        extends EntityBaseCommon {

    @Schema(accessMode = READ_ONLY, requiredMode = REQUIRED, description = "Release Order PSX Reference Id")
    @NotNull
    private String releaseOrderReferenceId;

    @Schema(accessMode = READ_ONLY, requiredMode = REQUIRED, description = "RO PSX Number")
    @Size(max = 50)
    @NotNull
    private String releaseOrderPsxNumber;

    /**
     * The only field with neither a constraint nor REQUIRED, so null is allowed and means no
     * value; BigDecimal keeps the amount's scale exactly, e.g. 10.50 stays 10.50 instead of
     * becoming 10.5.
     */
    @Schema(accessMode = READ_ONLY, description = "release order order value")
    private BigDecimal releaseOrderOrderValue;

    @Schema(accessMode = READ_ONLY, requiredMode = REQUIRED, description = "RO Project Number")
    @Size(max = 250)
    @NotNull
    private String releaseOrderProjectNumber;

    @Schema(accessMode = READ_ONLY, requiredMode = REQUIRED, description = "ReleaseOrder.Order Number from the Customer")
    @Size(max = 250)
    @NotNull
    private String releaseOrderOrderNumber;

    /**
     * Six documented names, not enforced: any non-empty string up to 250 characters passes
     * validation.
     */
    @Schema(accessMode = READ_ONLY, requiredMode = REQUIRED, description = "State of the PSX Release Order", allowableValues = {
            "PLANNED", "NEW", "IN_PROGRESS", "ARCHIVED", "CANCELLED", "DELETED" })
    @Size(max = 250)
    @NotEmpty
    private String releaseOrderStateName;

    public String getReleaseOrderReferenceId() {
        return this.releaseOrderReferenceId;
    }

    public String getReleaseOrderPsxNumber() {
        return this.releaseOrderPsxNumber;
    }

    /**
     * May return null, since nothing requires the order value to be set.
     */
    public BigDecimal getReleaseOrderOrderValue() {
        return this.releaseOrderOrderValue;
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

    public void setReleaseOrderReferenceId(final String releaseOrderReferenceId) {
        this.releaseOrderReferenceId = releaseOrderReferenceId;
    }

    public void setReleaseOrderPsxNumber(final String releaseOrderPsxNumber) {
        this.releaseOrderPsxNumber = releaseOrderPsxNumber;
    }

    /**
     * BigDecimal is immutable, so storing the caller's instance directly cannot let later changes
     * by the caller alter this value.
     */
    public void setReleaseOrderOrderValue(final BigDecimal releaseOrderOrderValue) {
        this.releaseOrderOrderValue = releaseOrderOrderValue;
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

    @Override
    public String toString() {
        // Covers only this class's fields, not those of EntityBaseCommon; an unset order value
        // prints as "null".
        return "PsxOrderValueCommon(releaseOrderReferenceId=" + this.getReleaseOrderReferenceId() + ", releaseOrderPsxNumber=" + this.getReleaseOrderPsxNumber() + ", releaseOrderOrderValue=" + this.getReleaseOrderOrderValue() + ", releaseOrderProjectNumber=" + this.getReleaseOrderProjectNumber() + ", releaseOrderOrderNumber=" + this.getReleaseOrderOrderNumber() + ", releaseOrderStateName=" + this.getReleaseOrderStateName() + ")";
    }

}
