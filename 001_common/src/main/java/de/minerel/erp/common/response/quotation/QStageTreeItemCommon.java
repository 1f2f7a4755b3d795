/*
 * Holds one quotation stage as a tree item for API responses. It extends the shared entity base
 * with the stage name, number, type and state, a reference stage, order descriptions and the
 * item's path through the tree. Each field is read and written only through its plain getter and
 * setter, with no derived values, checks or required call order. The annotations feed the OpenAPI
 * schema and the Bean Validation limits, which take effect only where a validator or doc generator
 * processes the object.
 */
package de.minerel.erp.common.response.quotation;

import de.minerel.erp.common.response.EntityBaseCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Size;

import java.time.LocalDate;
import java.util.List;

import javax.annotation.Nullable;

/**
 * allOf ties this schema to the base entity schema, so the generated docs show the base properties
 * merged with the ones declared here.
 */
@Schema(allOf = EntityBaseCommon.class, description = "All details about the Quotation Tree")
public class QStageTreeItemCommon extends EntityBaseCommon {

    // /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Members
    // /////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Name of the QNumber")
    @Size(max = 250)
    private String name;

    /**
     * READ_ONLY in OpenAPI documents the property as appearing in responses only, not as input
     * that clients send.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The QNumber of the Stage")
    private String qentityNumber;

    /**
     * Kept as a plain String: the allowable values only document the expected names in the schema,
     * and nothing in this class rejects other text.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "QStage Type", allowableValues = "[UNKNOWN,INQUIRY,CALCULATION,QUOTATION,COMMISSION,COMMISSION__ADDENDUM,COMMISSION__COST_ESTIMATE,COMMISSION__COST_UNIT]")
    private String stageType;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "QStage State", allowableValues = "[TEMPORARY,ACTIVE,CLOSED,ARCHIVED,SUBMITTED,COMMISSIONED,DESIGNATED_COMMISSION,REJECTED]")
    private String stageState;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Id of the reference-QNumber")
    @Nullable
    private Long referenceId;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Name of the reference-QNumber")
    @Size(max = 250)
    private String referenceName;

    /**
     * Date only, with no time or zone, and may be null like the reference id.
     */
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Deadline of the reference-QNumber")
    @Nullable
    private LocalDate deadLine;

    @Schema(description = "the Order Description of the Customer")
    @Size(max = 250)
    private String orderDescriptionCustomer;

    @Schema(description = "the Order Description of the Company")
    @Size(max = 250)
    private String orderDescriptionInternal;

    @Deprecated
    @Schema(description = "DEPRECATED: the Order Number")
    @Size(max = 250)
    private String orderNumber;

    @Schema(description = "the primary Order Number")
    @Size(max = 250)
    private String primaryOrderNumber;

    /**
     * Each element is one entry of the path to this item in the tree; the schema declares it
     * required, though setPath stores whatever list it is given.
     */
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Path of the QNumber")
    private List<String> path;

    // /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Getters
    // /////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public String getName() {

        return this.name;
    }

    public String getQentityNumber() {

        return this.qentityNumber;
    }

    public String getStageType() {

        return this.stageType;
    }

    public String getStageState() {

        return this.stageState;
    }

    @Nullable
    public Long getReferenceId() {

        return this.referenceId;
    }

    public String getReferenceName() {

        return this.referenceName;
    }

    @Nullable
    public LocalDate getDeadLine() {

        return this.deadLine;
    }

    public String getOrderDescriptionCustomer() {

        return this.orderDescriptionCustomer;
    }

    public String getOrderDescriptionInternal() {

        return this.orderDescriptionInternal;
    }

    @Deprecated
    public String getOrderNumber() {

        return this.orderNumber;
    }

    public String getPrimaryOrderNumber() {

        return this.primaryOrderNumber;
    }

    public List<String> getPath() {

        // Returns the stored list itself, so changes a caller makes to it also change this item.
        return this.path;
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Setters
    // /////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public void setName(final String name) {

        this.name = name;
    }

    public void setQentityNumber(final String qentityNumber) {

        this.qentityNumber = qentityNumber;
    }

    public void setStageType(final String stageType) {

        this.stageType = stageType;
    }

    public void setStageState(final String stageState) {

        this.stageState = stageState;
    }

    public void setReferenceId(@Nullable final Long referenceId) {

        this.referenceId = referenceId;
    }

    public void setReferenceName(final String referenceName) {

        this.referenceName = referenceName;
    }

    public void setDeadLine(@Nullable final LocalDate deadLine) {

        this.deadLine = deadLine;
    }

    public void setOrderDescriptionCustomer(final String orderDescriptionCustomer) {

        this.orderDescriptionCustomer = orderDescriptionCustomer;
    }

    public void setOrderDescriptionInternal(final String orderDescriptionInternal) {

        this.orderDescriptionInternal = orderDescriptionInternal;
    }

    @Deprecated
    public void setOrderNumber(final String orderNumber) {

        this.orderNumber = orderNumber;
    }

    public void setPrimaryOrderNumber(final String primaryOrderNumber) {

        this.primaryOrderNumber = primaryOrderNumber;
    }

    public void setPath(final List<String> path) {

        // Stores the caller's list reference rather than a copy, so later changes to that list
        // show up here.
        this.path = path;
    }

}
