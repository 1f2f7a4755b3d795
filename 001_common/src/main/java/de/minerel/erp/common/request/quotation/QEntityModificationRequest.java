/*
 * Abstract mutable bean carrying the editable details of a QEntity: identifiers, execution dates,
 * stage and state labels, commission type, customer and responsible-user ids, and seven free-text
 * remarks, one per state. Each field has only a plain getter and setter, so all checking rests on
 * the Bean Validation annotations, which act only when a validator is run on the object. No field
 * carries @NotNull or @NotBlank, and @Size treats null as valid, so every field may arrive null;
 * the required flags in the schema annotations affect only the generated API docs.
 */
package de.minerel.erp.common.request.quotation;

import de.minerel.erp.common.request.UpdateRequest;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Size;

import java.time.LocalDate;

import javax.annotation.Nullable;

/**
 * The CU-Request-Object for updating / creating a QEntity<br/>
 */
public abstract class QEntityModificationRequest extends UpdateRequest {

    /**
     * At most 50 characters; although described as numeric, it is a String with no pattern
     * constraint, so any text up to that length validates.
     */
    @Schema(required = true,
            accessMode = Schema.AccessMode.READ_WRITE,
            description = "Unique Numeric Key for the QEntity")
    @Size(max = 50)
    private String qentityNumber;
    /**
     * Capped at 250 characters; null still passes validation even though the schema marks it as
     * required.
     */
    @Schema(required = true,
            accessMode = Schema.AccessMode.READ_WRITE,
            description = "Alias for the QEntity")
    @Size(max = 250)
    private String alias;

    /**
     * Start and end are separate optional dates; this class imposes no order between them.
     */
    @Schema(accessMode = Schema.AccessMode.READ_WRITE,
            description = "Project / Construction-Site Execution Time Start")
    private LocalDate projectExecutionStartDate;
    @Schema(accessMode = Schema.AccessMode.READ_WRITE,
            description = "Project / Construction-Site Execution Time End")
    private LocalDate projectExecutionEndDate;

    /**
     * Stage and state are marked read-only in the API schema, but they still have setters and no
     * validation, so whatever a deserializer puts here is kept.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            description = "QEntity Stage")
    private String qentityStage;
    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            description = "QEntity State")
    private String qentityState;

    /**
     * The allowed values only document the field; at runtime the only check is the 250-character
     * cap, so e.g. "OTHER" validates.
     */
    @Schema(type = "String (EQEntityCommissionType)",
            description = "Commission Type",
            allowableValues = {
                    "UNKNOWN",
                    "FRAMEWORK_CONTRACT",
                    "ORDER",
                    "INTERNAL",
                    "SUBCONTRACTOR",
                    "RELEASE_ORDER_CONTRACT"
            })
    @Size(max = 250)
    private String commissionType;
    @Schema(accessMode = Schema.AccessMode.READ_WRITE,
            description = "QEntity Customer Id")
    @Nullable
    private Long customerId;

    /**
     * Same nullable rule as customerId; nothing here links this id to an existing user.
     */
    @Schema(accessMode = Schema.AccessMode.READ_WRITE,
            description = "Responsbible User Id")
    @Nullable
    private Long responsibleUserId;

    /**
     * Each of the seven remarks fields is capped at 4000 characters, matching the string(4000)
     * schema type; a 4001-character remark fails validation while null passes.
     */
    @Schema(description = "per State remarks: inquiry"
            , example = "hello world"
            , type = "string(4000)")
    @Size(max = 4000)
    private String remarksInquiry;
    @Schema(description = "per State remarks: calculation"
            , example = "hello world"
            , type = "string(4000)")
    @Size(max = 4000)
    private String remarksCalculation;
    @Schema(description = "per State remarks: quotation"
            , example = "hello world"
            , type = "string(4000)")
    @Size(max = 4000)
    private String remarksQuotation;
    @Schema(description = "per State remarks: commission"
            , example = "hello world"
            , type = "string(4000)")
    @Size(max = 4000)
    private String remarksCommission;
    @Schema(description = "per State remarks: cost unit"
            , example = "hello world"
            , type = "string(4000)")
    @Size(max = 4000)
    private String remarksCostUnit;
    @Schema(description = "per State remarks: addendum"
            , example = "hello world"
            , type = "string(4000)")
    @Size(max = 4000)
    private String remarksAddendum;
    @Schema(description = "per State remarks: cost estimate"
            , example = "hello world"
            , type = "string(4000)")
    @Size(max = 4000)
    private String remarksCostEstimate;

    public String getQentityNumber() {
        return this.qentityNumber;
    }

    public String getAlias() {
        return this.alias;
    }

    public LocalDate getProjectExecutionStartDate() {
        return this.projectExecutionStartDate;
    }

    public LocalDate getProjectExecutionEndDate() {
        return this.projectExecutionEndDate;
    }

    public String getQentityStage() {
        return this.qentityStage;
    }

    public String getQentityState() {
        return this.qentityState;
    }

    public String getCommissionType() {
        return this.commissionType;
    }

    /**
     * Returns null when no customer id was set.
     */
    @Nullable
    public Long getCustomerId() {
        return this.customerId;
    }

    @Nullable
    public Long getResponsibleUserId() {
        return this.responsibleUserId;
    }

    public String getRemarksInquiry() {
        return this.remarksInquiry;
    }

    public String getRemarksCalculation() {
        return this.remarksCalculation;
    }

    public String getRemarksQuotation() {
        return this.remarksQuotation;
    }

    public String getRemarksCommission() {
        return this.remarksCommission;
    }

    public String getRemarksCostUnit() {
        return this.remarksCostUnit;
    }

    public String getRemarksAddendum() {
        return this.remarksAddendum;
    }

    public String getRemarksCostEstimate() {
        return this.remarksCostEstimate;
    }

    public void setQentityNumber(final String qentityNumber) {
        this.qentityNumber = qentityNumber;
    }

    public void setAlias(final String alias) {
        this.alias = alias;
    }

    /**
     * Stored as given; a null date passes validation because the field has no constraint.
     */
    public void setProjectExecutionStartDate(final LocalDate projectExecutionStartDate) {
        this.projectExecutionStartDate = projectExecutionStartDate;
    }

    public void setProjectExecutionEndDate(final LocalDate projectExecutionEndDate) {
        this.projectExecutionEndDate = projectExecutionEndDate;
    }

    public void setQentityStage(final String qentityStage) {
        this.qentityStage = qentityStage;
    }

    public void setQentityState(final String qentityState) {
        this.qentityState = qentityState;
    }

    public void setCommissionType(final String commissionType) {
        this.commissionType = commissionType;
    }

    public void setCustomerId(@Nullable final Long customerId) {
        this.customerId = customerId;
    }

    public void setResponsibleUserId(@Nullable final Long responsibleUserId) {
        this.responsibleUserId = responsibleUserId;
    }

    public void setRemarksInquiry(final String remarksInquiry) {
        this.remarksInquiry = remarksInquiry;
    }

    public void setRemarksCalculation(final String remarksCalculation) {
        this.remarksCalculation = remarksCalculation;
    }

    public void setRemarksQuotation(final String remarksQuotation) {
        this.remarksQuotation = remarksQuotation;
    }

    public void setRemarksCommission(final String remarksCommission) {
        this.remarksCommission = remarksCommission;
    }

    public void setRemarksCostUnit(final String remarksCostUnit) {
        this.remarksCostUnit = remarksCostUnit;
    }

    public void setRemarksAddendum(final String remarksAddendum) {
        this.remarksAddendum = remarksAddendum;
    }

    public void setRemarksCostEstimate(final String remarksCostEstimate) {
        this.remarksCostEstimate = remarksCostEstimate;
    }
}
