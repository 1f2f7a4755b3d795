/*
 * Describes one stage's wage budget for an API response: identifying text for the stage and its
 * project, a flag for planned future payments, a set of amounts and an iterable of
 * QuotationWageDetailCommon entries. It is a plain mutable bean that computes nothing, so every
 * amount holds exactly what the caller set, and all fields start as null. Lombok generates equals
 * and hashCode over every field, including the deprecated quotation number and the details
 * iterable.
 */
package de.minerel.erp.common.response.employee.wagedistribution;

import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;

import javax.annotation.Nullable;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@Schema(description = "An QuotationWage")
@EqualsAndHashCode
@ToString(callSuper = true)
public class StageWageCommon {

    /**
     * Breadcrumb: "Quotation"
     */
    @Deprecated(forRemoval = true)
    private String quotationNumber;

    /**
     * QEntity Full Number / Breadcrumb: "Stage"
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The QNumber of the Stage")
    private String qentityNumber;

    /**
     * Marked read-only in the schema, so OpenAPI clients treat alias, like the other read-only
     * fields, as a value that appears in responses rather than one sent in requests.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The Alias of the Stage")
    private String alias;
    /**
     * Only version is annotated as nullable, so a stage may have no version; callers must check
     * for null before unboxing it to an int.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The Version of the Stage / Nullable")
    @Nullable
    private Integer version;

    /**
     * QEntity.Project NAME
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The Project.Name of the Stage.QEntity")
    private String projectName;

    /**
     * QEntity.Project ReferenceID
     **/
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The Project.ReferenceId of the Stage.QEntity")
    private String projectReferenceId;

    /**
     * Sind Zahlungen für die Zukunft eingeplant
     */
    private Boolean hasFuturePayments;
    /**
     * Summe aller Beträge
     */
    private BigDecimal amountOverall;
    /**
     * No sum or subtraction happens in this class, so keeping amountOverall, amountPaid,
     * amountAvailable and the other totals consistent with each other is left to whoever fills the
     * bean.
     */
    private BigDecimal amountPaid;
    private BigDecimal amountAvailable;
    private BigDecimal amountAvailableWithoutFuturePayments;

    /**
     * Three further availability figures, each stored independently; none of them is derived here
     * from the accounting months in details.
     */
    private BigDecimal amountAvailableWithoutAccountingMonth;
    private BigDecimal amountAvailableWithoutThisMonth;
    private BigDecimal amountAvailableWithoutPayrollMonth;

    /**
     * Held as an Iterable, so equals and hashCode delegate to whatever object was set; list values
     * compare by their entries in order, and the getter returns that same object rather than a
     * copy.
     */
    private Iterable<QuotationWageDetailCommon> details;

    @Deprecated
    public String getQuotationNumber() {
        return quotationNumber;
    }

    public String getQentityNumber() {
        return qentityNumber;
    }

    public String getAlias() {
        return alias;
    }

    @Nullable
    public Integer getVersion() {
        return version;
    }

    public String getProjectName() {
        return projectName;
    }

    public String getProjectReferenceId() {
        return projectReferenceId;
    }

    /**
     * Returns a boxed Boolean that stays null until set, so a condition such as if
     * (getHasFuturePayments()) throws NullPointerException on an unset bean.
     */
    public Boolean getHasFuturePayments() {
        return hasFuturePayments;
    }

    public BigDecimal getAmountOverall() {
        return amountOverall;
    }

    public BigDecimal getAmountPaid() {
        return amountPaid;
    }

    public BigDecimal getAmountAvailable() {
        return amountAvailable;
    }

    public BigDecimal getAmountAvailableWithoutFuturePayments() {
        return amountAvailableWithoutFuturePayments;
    }

    public BigDecimal getAmountAvailableWithoutAccountingMonth() {
        return amountAvailableWithoutAccountingMonth;
    }

    public BigDecimal getAmountAvailableWithoutThisMonth() {
        return amountAvailableWithoutThisMonth;
    }

    public BigDecimal getAmountAvailableWithoutPayrollMonth() {
        return amountAvailableWithoutPayrollMonth;
    }

    public Iterable<QuotationWageDetailCommon> getDetails() {
        return details;
    }

    /**
     * The deprecated setter still stores its value, and the field still takes part in equals and
     * hashCode, so two stages that differ only by quotation number compare unequal.
     */
    @Deprecated
    public void setQuotationNumber(final String quotationNumber) {
        this.quotationNumber = quotationNumber;
    }

    public void setQentityNumber(final String qentityNumber) {
        this.qentityNumber = qentityNumber;
    }

    public void setAlias(final String alias) {
        this.alias = alias;
    }

    /**
     * Accepts null on purpose; unlike the setters of QuotationWageDetailCommon, no setter in this
     * class checks for null.
     */
    public void setVersion(@Nullable final Integer version) {
        this.version = version;
    }

    public void setProjectName(final String projectName) {
        this.projectName = projectName;
    }

    public void setProjectReferenceId(final String projectReferenceId) {
        this.projectReferenceId = projectReferenceId;
    }

    public void setHasFuturePayments(final Boolean hasFuturePayments) {
        this.hasFuturePayments = hasFuturePayments;
    }

    public void setAmountOverall(final BigDecimal amountOverall) {
        this.amountOverall = amountOverall;
    }

    public void setAmountPaid(final BigDecimal amountPaid) {
        this.amountPaid = amountPaid;
    }

    public void setAmountAvailable(final BigDecimal amountAvailable) {
        this.amountAvailable = amountAvailable;
    }

    public void setAmountAvailableWithoutFuturePayments(final BigDecimal amountAvailableWithoutFuturePayments) {
        this.amountAvailableWithoutFuturePayments = amountAvailableWithoutFuturePayments;
    }

    public void setAmountAvailableWithoutAccountingMonth(final BigDecimal amountAvailableWithoutAccountingMonth) {
        this.amountAvailableWithoutAccountingMonth = amountAvailableWithoutAccountingMonth;
    }

    public void setAmountAvailableWithoutThisMonth(final BigDecimal amountAvailableWithoutThisMonth) {
        this.amountAvailableWithoutThisMonth = amountAvailableWithoutThisMonth;
    }

    public void setAmountAvailableWithoutPayrollMonth(final BigDecimal amountAvailableWithoutPayrollMonth) {
        this.amountAvailableWithoutPayrollMonth = amountAvailableWithoutPayrollMonth;
    }

    /**
     * Stores the caller's iterable as is, so changes made later through the caller's reference
     * show up in getDetails, equals and toString.
     */
    public void setDetails(final Iterable<QuotationWageDetailCommon> details) {
        this.details = details;
    }
}
