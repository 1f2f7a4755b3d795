/*
 * Holds the header and summary data that a measurement print is filled from: identifiers, audit
 * stamps, quotation, order and release-order references, the assigned squad and user, money totals
 * and free text. The class is abstract and only carries state; the concrete print layouts extend
 * it and add their own content. Every field is set through a plain setter and read back through
 * the matching getter, with no checks, defaults or derived values. A field never set stays null.
 */
package de.minerel.erp.service.model.internal.print.measurement;

import de.minerel.erp.service.model.internal.print.PrintInfo;
import de.minerel.erp.service.model.jpa.EntityState;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Currency;

/**
 * Each field is a boxed or reference type, so null means "not set" for every one of them, numbers
 * included. Code that reads a total or id has to handle null itself.
 */
public abstract class MeasurementPrintInfo extends PrintInfo {
    /**
     * Currency that the money fields below are expressed in. Nothing here ties the BigDecimal
     * values to it, so the caller must keep them consistent.
     */
    private Currency currency;
    private Long id;
    private LocalDateTime createdOn;
    /**
     * The update, delete and state fields are protected rather than private, so subclasses can
     * write them directly and bypass the setters.
     */
    protected LocalDateTime updatedOn;
    protected LocalDateTime deletedOn;
    private String createdBy;
    protected String updatedBy;
    protected String deletedBy;
    /**
     * Lifecycle state of the source record, copied over together with the delete stamps above.
     */
    protected EntityState entityState;
    /**
     * Row version copied from the source record. It is only carried here and never compared.
     */
    private Integer rowVersion;
    private Long quotationId;
    /**
     * MeasurementPrintPreliminaryStandard declares its own quotationNumber, releaseOrderName and
     * personResponsibleAtCustomer fields and overrides their accessors. On such an instance these
     * base fields are bypassed and stay null unless written through super.
     */
    private String quotationNumber;
    private String orderDescriptionCustomer;
    private String orderNumber;
    private Long pssReleaseOrderId;
    private String pssReleaseOrderState;
    private String releaseOrderName;
    private String constructionSite;
    private Long assignedSquadId;
    private String assignedSquadName;
    /**
     * Integer, not String, so any leading zeros in the number are not kept.
     */
    private Integer assignedSquadPersonalNumber;
    private Long assignedUserId;
    private String assignedUserName;
    /**
     * Start and end of execution are kept as text, unlike accountingMonth, so no date ordering or
     * range check applies to them here.
     */
    private String projectExecutionStartDate;
    private String projectExecutionEndDate;
    /**
     * Overall amounts as BigDecimal. No scale or rounding is applied, so each value keeps whatever
     * scale the caller passed in.
     */
    private BigDecimal wageOverall;
    private BigDecimal squadWageOverall;
    private BigDecimal valueOverall;
    /**
     * Held as a full LocalDate. Which day of the month stands for the month is left to the caller.
     */
    private LocalDate accountingMonth;
    private String remarks;
    private String personResponsibleAtCustomer;
    private String customerArea;
    private String invoiceNumber;
    private String measurementNumber;
    /**
     * Id of another measurement this one belongs to. It is null when the field is not set.
     */
    private Long mainMeasurementId;
    private String measurementTypeTranslated;

    /**
     * Getters return the stored reference as is, with no copy or fallback value.
     */
    public Currency getCurrency() {
        return currency;
    }

    public Long getId() {
        return id;
    }

    public LocalDateTime getCreatedOn() {
        return createdOn;
    }

    public LocalDateTime getUpdatedOn() {
        return updatedOn;
    }

    public LocalDateTime getDeletedOn() {
        return deletedOn;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public String getUpdatedBy() {
        return updatedBy;
    }

    public String getDeletedBy() {
        return deletedBy;
    }

    public EntityState getEntityState() {
        return entityState;
    }

    public Integer getRowVersion() {
        return rowVersion;
    }

    public Long getQuotationId() {
        return quotationId;
    }

    public String getQuotationNumber() {
        return quotationNumber;
    }

    public String getOrderDescriptionCustomer() {
        return orderDescriptionCustomer;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public Long getPssReleaseOrderId() {
        return pssReleaseOrderId;
    }

    public String getPssReleaseOrderState() {
        return pssReleaseOrderState;
    }

    public String getReleaseOrderName() {
        return releaseOrderName;
    }

    public String getConstructionSite() {
        return constructionSite;
    }

    public Long getAssignedSquadId() {
        return assignedSquadId;
    }

    public String getAssignedSquadName() {
        return assignedSquadName;
    }

    public Integer getAssignedSquadPersonalNumber() {
        return assignedSquadPersonalNumber;
    }

    public Long getAssignedUserId() {
        return assignedUserId;
    }

    public String getAssignedUserName() {
        return assignedUserName;
    }

    public String getProjectExecutionStartDate() {
        return projectExecutionStartDate;
    }

    public String getProjectExecutionEndDate() {
        return projectExecutionEndDate;
    }

    public BigDecimal getWageOverall() {
        return wageOverall;
    }

    public BigDecimal getSquadWageOverall() {
        return squadWageOverall;
    }

    public BigDecimal getValueOverall() {
        return valueOverall;
    }

    public LocalDate getAccountingMonth() {
        return accountingMonth;
    }

    public String getRemarks() {
        return remarks;
    }

    public String getPersonResponsibleAtCustomer() {
        return personResponsibleAtCustomer;
    }

    public String getCustomerArea() {
        return customerArea;
    }

    public String getInvoiceNumber() {
        return invoiceNumber;
    }

    public String getMeasurementNumber() {
        return measurementNumber;
    }

    public Long getMainMeasurementId() {
        return mainMeasurementId;
    }

    public String getMeasurementTypeTranslated() {
        return measurementTypeTranslated;
    }

    /**
     * Setters store the argument unchanged. They accept null and run no validation, so they can be
     * called in any order.
     */
    public void setCurrency(final Currency currency) {
        this.currency = currency;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public void setCreatedOn(final LocalDateTime createdOn) {
        this.createdOn = createdOn;
    }

    public void setUpdatedOn(final LocalDateTime updatedOn) {
        this.updatedOn = updatedOn;
    }

    public void setDeletedOn(final LocalDateTime deletedOn) {
        this.deletedOn = deletedOn;
    }

    public void setCreatedBy(final String createdBy) {
        this.createdBy = createdBy;
    }

    public void setUpdatedBy(final String updatedBy) {
        this.updatedBy = updatedBy;
    }

    public void setDeletedBy(final String deletedBy) {
        this.deletedBy = deletedBy;
    }

    public void setEntityState(final EntityState entityState) {
        this.entityState = entityState;
    }

    public void setRowVersion(final Integer rowVersion) {
        this.rowVersion = rowVersion;
    }

    public void setQuotationId(final Long quotationId) {
        this.quotationId = quotationId;
    }

    public void setQuotationNumber(final String quotationNumber) {
        this.quotationNumber = quotationNumber;
    }

    public void setOrderDescriptionCustomer(final String orderDescriptionCustomer) {
        this.orderDescriptionCustomer = orderDescriptionCustomer;
    }

    public void setOrderNumber(final String orderNumber) {
        this.orderNumber = orderNumber;
    }

    public void setPssReleaseOrderId(final Long pssReleaseOrderId) {
        this.pssReleaseOrderId = pssReleaseOrderId;
    }

    public void setPssReleaseOrderState(final String pssReleaseOrderState) {
        this.pssReleaseOrderState = pssReleaseOrderState;
    }

    public void setReleaseOrderName(final String releaseOrderName) {
        this.releaseOrderName = releaseOrderName;
    }

    public void setConstructionSite(final String constructionSite) {
        this.constructionSite = constructionSite;
    }

    public void setAssignedSquadId(final Long assignedSquadId) {
        this.assignedSquadId = assignedSquadId;
    }

    public void setAssignedSquadName(final String assignedSquadName) {
        this.assignedSquadName = assignedSquadName;
    }

    public void setAssignedSquadPersonalNumber(final Integer assignedSquadPersonalNumber) {
        this.assignedSquadPersonalNumber = assignedSquadPersonalNumber;
    }

    public void setAssignedUserId(final Long assignedUserId) {
        this.assignedUserId = assignedUserId;
    }

    public void setAssignedUserName(final String assignedUserName) {
        this.assignedUserName = assignedUserName;
    }

    public void setProjectExecutionStartDate(final String projectExecutionStartDate) {
        this.projectExecutionStartDate = projectExecutionStartDate;
    }

    public void setProjectExecutionEndDate(final String projectExecutionEndDate) {
        this.projectExecutionEndDate = projectExecutionEndDate;
    }

    public void setWageOverall(final BigDecimal wageOverall) {
        this.wageOverall = wageOverall;
    }

    public void setSquadWageOverall(final BigDecimal squadWageOverall) {
        this.squadWageOverall = squadWageOverall;
    }

    public void setValueOverall(final BigDecimal valueOverall) {
        this.valueOverall = valueOverall;
    }

    public void setAccountingMonth(final LocalDate accountingMonth) {
        this.accountingMonth = accountingMonth;
    }

    public void setRemarks(final String remarks) {
        this.remarks = remarks;
    }

    public void setPersonResponsibleAtCustomer(final String personResponsibleAtCustomer) {
        this.personResponsibleAtCustomer = personResponsibleAtCustomer;
    }

    public void setCustomerArea(final String customerArea) {
        this.customerArea = customerArea;
    }

    public void setInvoiceNumber(final String invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    public void setMeasurementNumber(final String measurementNumber) {
        this.measurementNumber = measurementNumber;
    }

    public void setMainMeasurementId(final Long mainMeasurementId) {
        this.mainMeasurementId = mainMeasurementId;
    }

    public void setMeasurementTypeTranslated(final String measurementTypeTranslated) {
        this.measurementTypeTranslated = measurementTypeTranslated;
    }
}
