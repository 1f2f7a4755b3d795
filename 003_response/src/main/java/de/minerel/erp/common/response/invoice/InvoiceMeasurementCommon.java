/*
 * Carries one invoice measurement through the API as a mutable bean: its identifying numbers, the
 * assigned user, project dates, state and type labels, free-text fields, aggregated money totals,
 * an optional release order and its position list. Each getter and setter only reads or writes its
 * own field, so nothing is derived, checked or defaulted when a value is set. The Jakarta Bean
 * Validation annotations take effect only when a validator inspects the object. The Swagger
 * @Schema annotations only shape the generated OpenAPI description.
 */
package de.minerel.erp.common.response.invoice;

import de.minerel.erp.common.response.EntityBaseCommon;
import de.minerel.erp.common.response.measurement.IMeasurementAPIDocumentation;
import de.minerel.erp.common.response.measurement.MeasurementPositionCommon;
import de.minerel.erp.common.response.measurement.ReleaseOrderCommonV1;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;
import jakarta.validation.constraints.Size;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

@Schema(description = "Invoice Measurement Details")
public class InvoiceMeasurementCommon extends EntityBaseCommon implements IMeasurementAPIDocumentation
{
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, required = true, description = "Measurement Number (Text)")
    @Size(max = 50)
    @NotBlank
    private String     measurementNumber;
    @Deprecated
    @Schema(required = true, description = "DEPERECATED - USE stageId: Quotation Id, required while creating")
    @NotNull
    private Long       quotationId;
    @Deprecated
    @Schema(required = true, example = "35/345/345", description = "DEPRECATED - use qentityNumber: Quotation Number, required while creating")
    @Size(max = 12)
    @NotBlank
    private String     quotationNumber;
    /**
     * The deprecated quotation fields name this field and qentityNumber as their replacements.
     * These are READ_ONLY and carry no constraints, so null passes validation.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The stage Id")
    private Long       stageId;
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The stage QNumber")
    private String     qentityNumber;
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The Stage Alias")
    private String     alias;
    @Schema(required = true, description = "Assigned User Id")
    @NotNull
    @Positive
    private Long       assignedUserId;
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Fullname of the assigned Employee")
    @Size(max = 100)
    @NotBlank
    private String     assignedUserFullName;
    @Schema(required = true, description = "Assigned User Cost Center (based on Project Begin)")
    @NotNull
    private String     assignedUserCostCenter;
    /**
     * Start and end are independent fields, and nothing here checks that either is set or that the
     * start comes before the end.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Project / Construction-Site Execution Time Start")
    private LocalDate  projectExecutionStartDate;
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Project / Construction-Site Execution Time End")
    private LocalDate  projectExecutionEndDate;
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, required = true, description = "Accounting Month when the Measurement is accounted (e.g. wages)")
    @NotNull
    private LocalDate  accountingMonth;
    /**
     * allowableValues only documents the labels. Validation checks just for non-blank text of at
     * most 50 characters, so a label outside the list still passes.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, allowableValues = "UNKNOWN,TEMPORARY,WAITING_FOR_APPROVAL,APPROVED,IN_ACCOUNTING,ACCOUNTED,CLOSED,DELETED", description = "The Measurement State (currently not accounted / accounted), this is the external representation, we will need to change this to our internal schema")
    @Size(max = 50)
    @NotBlank
    private String     measurementState;
    @Schema(required = true, allowableValues = "NONE, PARTIAL, MAIN", description = "Part of Measurement (Partial Measurement, End Measurement)")
    @Size(max = 50)
    @NotBlank
    private String     measurementType;
    /**
     * The same applies here and to measurementType above: the listed choices are documentation,
     * and validation enforces only non-blank text of at most 50 characters.
     */
    @Schema(required = true, allowableValues = "STANDARD,TRANSPOSED", description = "Measurement Position View Type (Standard / Transposed)")
    @Size(max = 50)
    @NotBlank
    private String     measurementViewType;
    @Schema(required = true, description = "Freeform Comments / Remarks")
    @Size(max = 250)
    private String     remarks;
    /**
     * Same split as remarks: required in the document, optional under validation, and at most 200
     * characters when present. personResponsibleAtCustomer below follows the same rule with a
     * 250-character limit.
     */
    @Schema(required = true, description = "The Construction Site")
    @Size(max = 200)
    private String     constructionSite;
    @Schema(required = true, description = "Person responsible at Customer")
    @Size(max = 250)
    private String     personResponsibleAtCustomer;
    @Schema(description = "Customer Area")
    @Size(max = 200)
    private String     customerArea;
    /**
     * This total and the four below are stored exactly as the setters receive them. No member of
     * this class sums measurementPositions, so a total can disagree with the list when one is
     * changed without the other.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Calculated SUM of all (persisted) Positions.wageAggregated")
    private BigDecimal wageOverall;
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Calculated SUM of all (persisted) Positions.squadWageAggregated")
    private BigDecimal squadWageOverall;
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Calculated SUM of all (persisted) Positions.priceAggregated")
    private BigDecimal valueOverall;
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Calculated SUM of all (persisted) Positions.companyWageAggregated")
    private BigDecimal companyWageOverall;
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Calculated SUM of all (persisted) Positions.materialPurchasePriceAggregated")
    private BigDecimal materialPurchasePriceOverall;
    @Schema(description = "Release Order assigned to this Measurement")
    private ReleaseOrderCommonV1 releaseOrder;
    @Schema(description = "The Measurement Positions")
    private List<MeasurementPositionCommon> measurementPositions;

    public String getMeasurementNumber()
    {
        return measurementNumber;
    }

    @Deprecated
    public Long getQuotationId()
    {
        return quotationId;
    }

    @Deprecated
    public String getQuotationNumber()
    {
        return quotationNumber;
    }

    public Long getStageId()
    {
        return stageId;
    }

    public String getQentityNumber()
    {
        return qentityNumber;
    }

    public String getAlias()
    {
        return alias;
    }

    public Long getAssignedUserId()
    {
        return assignedUserId;
    }

    public String getAssignedUserFullName()
    {
        return assignedUserFullName;
    }

    public String getAssignedUserCostCenter()
    {
        return assignedUserCostCenter;
    }

    public LocalDate getProjectExecutionStartDate()
    {
        return projectExecutionStartDate;
    }

    public LocalDate getProjectExecutionEndDate()
    {
        return projectExecutionEndDate;
    }

    public LocalDate getAccountingMonth()
    {
        return accountingMonth;
    }

    public String getMeasurementState()
    {
        return measurementState;
    }

    public String getMeasurementType()
    {
        return measurementType;
    }

    public String getMeasurementViewType()
    {
        return measurementViewType;
    }

    public String getRemarks()
    {
        return remarks;
    }

    public String getConstructionSite()
    {
        return constructionSite;
    }

    public String getPersonResponsibleAtCustomer()
    {
        return personResponsibleAtCustomer;
    }

    public String getCustomerArea()
    {
        return customerArea;
    }

    public BigDecimal getWageOverall()
    {
        return wageOverall;
    }

    public BigDecimal getSquadWageOverall()
    {
        return squadWageOverall;
    }

    public BigDecimal getValueOverall()
    {
        return valueOverall;
    }

    public BigDecimal getCompanyWageOverall()
    {
        return companyWageOverall;
    }

    public BigDecimal getMaterialPurchasePriceOverall()
    {
        return materialPurchasePriceOverall;
    }

    public ReleaseOrderCommonV1 getReleaseOrder()
    {
        return releaseOrder;
    }

    public List<MeasurementPositionCommon> getMeasurementPositions()
    {
        // Returns the stored list itself, because setMeasurementPositions keeps the caller's
        // reference rather than a copy, so changes through either side affect this object.
        return measurementPositions;
    }

    public void setMeasurementNumber(final String measurementNumber)
    {
        this.measurementNumber = measurementNumber;
    }

    @Deprecated
    public void setQuotationId(final Long quotationId)
    {
        this.quotationId = quotationId;
    }

    @Deprecated
    public void setQuotationNumber(final String quotationNumber)
    {
        this.quotationNumber = quotationNumber;
    }

    public void setStageId(final Long stageId)
    {
        this.stageId = stageId;
    }

    public void setQentityNumber(final String qentityNumber)
    {
        this.qentityNumber = qentityNumber;
    }

    public void setAlias(final String alias)
    {
        this.alias = alias;
    }

    public void setAssignedUserId(final Long assignedUserId)
    {
        this.assignedUserId = assignedUserId;
    }

    public void setAssignedUserFullName(final String assignedUserFullName)
    {
        this.assignedUserFullName = assignedUserFullName;
    }

    public void setAssignedUserCostCenter(final String assignedUserCostCenter)
    {
        this.assignedUserCostCenter = assignedUserCostCenter;
    }

    public void setProjectExecutionStartDate(final LocalDate projectExecutionStartDate)
    {
        this.projectExecutionStartDate = projectExecutionStartDate;
    }

    public void setProjectExecutionEndDate(final LocalDate projectExecutionEndDate)
    {
        this.projectExecutionEndDate = projectExecutionEndDate;
    }

    public void setAccountingMonth(final LocalDate accountingMonth)
    {
        this.accountingMonth = accountingMonth;
    }

    public void setMeasurementState(final String measurementState)
    {
        this.measurementState = measurementState;
    }

    public void setMeasurementType(final String measurementType)
    {
        this.measurementType = measurementType;
    }

    public void setMeasurementViewType(final String measurementViewType)
    {
        this.measurementViewType = measurementViewType;
    }

    public void setRemarks(final String remarks)
    {
        this.remarks = remarks;
    }

    public void setConstructionSite(final String constructionSite)
    {
        this.constructionSite = constructionSite;
    }

    public void setPersonResponsibleAtCustomer(final String personResponsibleAtCustomer)
    {
        this.personResponsibleAtCustomer = personResponsibleAtCustomer;
    }

    public void setCustomerArea(final String customerArea)
    {
        this.customerArea = customerArea;
    }

    public void setWageOverall(final BigDecimal wageOverall)
    {
        this.wageOverall = wageOverall;
    }

    public void setSquadWageOverall(final BigDecimal squadWageOverall)
    {
        this.squadWageOverall = squadWageOverall;
    }

    public void setValueOverall(final BigDecimal valueOverall)
    {
        this.valueOverall = valueOverall;
    }

    public void setCompanyWageOverall(final BigDecimal companyWageOverall)
    {
        this.companyWageOverall = companyWageOverall;
    }

    public void setMaterialPurchasePriceOverall(final BigDecimal materialPurchasePriceOverall)
    {
        this.materialPurchasePriceOverall = materialPurchasePriceOverall;
    }

    public void setReleaseOrder(final ReleaseOrderCommonV1 releaseOrder)
    {
        this.releaseOrder = releaseOrder;
    }

    public void setMeasurementPositions(final List<MeasurementPositionCommon> measurementPositions)
    {
        this.measurementPositions = measurementPositions;
    }
}
