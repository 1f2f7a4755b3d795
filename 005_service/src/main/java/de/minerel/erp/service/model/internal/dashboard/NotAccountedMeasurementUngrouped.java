/*
 * Holds one flat, mutable row of measurement data: entity, stage, customer and project
 * identifiers, nine BigDecimal totals, planning and state dates, and invoice bookkeeping, each in
 * its own private field with a getter and a setter. No constructor is declared, so a caller
 * creates the object with the implicit no-argument constructor and then fills it field by field
 * through the setters. Setters for fields annotated @NonNull throw NullPointerException on null
 * before assigning, while the @Nullable setters store whatever they get. equals, hashCode and
 * toString all read through the getters and cover the same 42 fields, so two rows are equal only
 * when every single field matches.
 */
package de.minerel.erp.service.model.internal.dashboard;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

import javax.annotation.Nullable;

import lombok.NonNull;

/**
 * Every field type used here (String, BigDecimal, Integer, Long, LocalDate, LocalDateTime) is
 * immutable, so handing out field references through getters shares no state that a caller could
 * change behind this object's back. Until its setter runs, each field, including those annotated
 * non-null, holds Java's default null, because nothing initialises them at construction.
 */
public class NotAccountedMeasurementUngrouped {

    // start entity
    @NonNull
    private String entityNumber;

    @NonNull
    private String entityAlias;

    // end entity
    // ----------------------------------------------------------
    // start stage

    @NonNull
    private String stageNumber;

    @NonNull
    private String stageAlias;

    /**
     * A boxed Integer, so "no version" is representable as null. The setter accepts null without a
     * check. equals treats two nulls as a match, and hashCode feeds in 43 for it.
     */
    @Nullable
    private Integer stageVersion;

    // end stage
    // ----------------------------------------------------------
    // start customer

    @NonNull
    private String customerName;

    // end customer
    // ----------------------------------------------------------
    // start project

    @NonNull
    private String projectName;

    @NonNull
    private String projectReferenceId;

    /**
     * Like the other non-null strings, only null is rejected by the setter; an empty string passes
     * and takes part in equality like any other value.
     */
    @NonNull
    private String costCenter;

    // end project
    // ----------------------------------------------------------
    // start measurement

    @NonNull
    private String measurementNumber;

    /**
     * Non-null string, rejected only when null; no format or length rule is checked anywhere in
     * this class.
     */
    @NonNull
    private String releaseOrderName;

    @NonNull
    private String constructionSite;
    /**
     * First of nine BigDecimal totals. They are stored exactly as passed, with no rounding or
     * rescaling, so the scale the caller chose is kept and later affects equals and hashCode.
     */
    @NonNull
    private BigDecimal wageOverall;
    @NonNull
    private BigDecimal companyWageOverall;
    @NonNull
    private BigDecimal materialPurchasePriceOverall;
    @NonNull
    private BigDecimal materialSellingPriceOverall;
    /**
     * Purchase and selling amounts are held side by side as independent fields. Nothing here
     * checks that one relates to the other or that either is non-negative.
     */
    @NonNull
    private BigDecimal nalPurchasePriceOverall;
    @NonNull
    private BigDecimal nalSellingPriceOverall;
    @NonNull
    private BigDecimal externalServicePurchasePriceOverall;
    @NonNull
    private BigDecimal externalServiceSellingPriceOverall;
    /**
     * Stored independently: no method in this class derives it from the eight amounts above or
     * checks it against them, so each setter changes only its own field.
     */
    @NonNull
    private BigDecimal valueOverall;

    /**
     * Nullable start date. No ordering against the end date is enforced, so setters accept an end
     * before the start, or either one without the other.
     */
    @Nullable
    private LocalDate projectExecutionStartDate;

    /**
     * Nullable end date. Paired only by name with the start date above; equals compares the two
     * dates separately.
     */
    @Nullable
    private LocalDate projectExecutionEndDate;

    /**
     * A full LocalDate, not a year-month. Nothing here truncates it to a fixed day, so two rows
     * whose accounting months fall on different days of the same month compare unequal.
     */
    @NonNull
    private LocalDate accountingMonth;

    /**
     * Nullable counterpart to the accounting month. The two fields are never compared with each
     * other inside this class.
     */
    @Nullable
    private LocalDate accountingMonthPlanned;

    /**
     * LocalDateTime without a zone or offset. equals compares it down to the nanosecond, so two
     * timestamps a fraction of a second apart make rows unequal.
     */
    @NonNull
    private LocalDateTime measurementStateOn;

    /**
     * Plain string compared with String.equals, so values differing only in letter case or
     * surrounding spaces are treated as different.
     */
    @NonNull
    private String measurementStateDE;

    @NonNull
    private String measurementTypeDE;

    // end measurement
    // ----------------------------------------------------------
    // start invoice

    @Nullable
    private Long pssId;

    /**
     * Non-null even though pssId above may be null, so a row without an id still needs some string
     * here; the setter only rejects null, so an empty string passes.
     */
    @NonNull
    private String pssState;

    /**
     * Nullable, like the posting date below. The setter stores null without complaint, and
     * toString prints it as "null".
     */
    @Nullable
    private LocalDate invoiceDate;

    /**
     * No order between invoice date and posting date is checked here; both setters accept any
     * LocalDate or null.
     */
    @Nullable
    private LocalDate invoicePostingDate;

    /**
     * Declared non-null, so a row with no invoice yet still carries a string here; only null is
     * refused by the setter.
     */
    @NonNull
    private String invoiceNumber;

    @NonNull
    private String invoiceOrderNumber;

    @NonNull
    private String invoiceResponsiblePersonFullName;

    @NonNull
    private String assignedUserFullName;

    /**
     * createdOn and updatedOn are independent non-null timestamps; nothing ensures updatedOn is
     * not earlier than createdOn.
     */
    @NonNull
    private LocalDateTime createdOn;

    @NonNull
    private String createdBy;

    @NonNull
    private LocalDateTime updatedOn;

    @NonNull
    private String updatedBy;

    /**
     * Part of equality and the hash like every other field, so two rows that differ only in
     * remarks text are unequal and will usually hash differently.
     */
    @NonNull
    private String remarks;

    /**
     * Included in toString along with every other field, so any string built from this object also
     * carries this text.
     */
    @NonNull
    private String remarksInternal;

    // end invoice
    // ----------------------------------------------------------

    @NonNull
    public String getEntityNumber() {

        // Returns the stored reference without a null check, so this yields null when
        // setEntityNumber was never called, despite the @NonNull on the method.
        return this.entityNumber;
    }

    @NonNull
    public String getEntityAlias() {

        return this.entityAlias;
    }

    @NonNull
    public String getStageNumber() {

        return this.stageNumber;
    }

    @NonNull
    public String getStageAlias() {

        return this.stageAlias;
    }

    @Nullable
    public Integer getStageVersion() {

        // Returns the boxed value. Unboxing it into an int at a call site throws
        // NullPointerException when no version was set.
        return this.stageVersion;
    }

    @NonNull
    public String getCustomerName() {

        return this.customerName;
    }

    @NonNull
    public String getProjectName() {

        return this.projectName;
    }

    @NonNull
    public String getProjectReferenceId() {

        return this.projectReferenceId;
    }

    @NonNull
    public String getCostCenter() {

        return this.costCenter;
    }

    @NonNull
    public String getMeasurementNumber() {

        // Like every getter here, a plain field read with no copying; this is harmless because
        // String is immutable.
        return this.measurementNumber;
    }

    @NonNull
    public String getReleaseOrderName() {

        return this.releaseOrderName;
    }

    @NonNull
    public String getConstructionSite() {

        return this.constructionSite;
    }

    @NonNull
    public BigDecimal getWageOverall() {

        // BigDecimal is immutable, so the shared reference cannot be changed by the caller.
        // Arithmetic on it returns new instances and leaves this field as it was.
        return this.wageOverall;
    }

    @NonNull
    public BigDecimal getCompanyWageOverall() {

        return this.companyWageOverall;
    }

    @NonNull
    public BigDecimal getMaterialPurchasePriceOverall() {

        return this.materialPurchasePriceOverall;
    }

    @NonNull
    public BigDecimal getMaterialSellingPriceOverall() {

        return this.materialSellingPriceOverall;
    }

    @NonNull
    public BigDecimal getNalPurchasePriceOverall() {

        return this.nalPurchasePriceOverall;
    }

    @NonNull
    public BigDecimal getNalSellingPriceOverall() {

        return this.nalSellingPriceOverall;
    }

    @NonNull
    public BigDecimal getExternalServicePurchasePriceOverall() {

        return this.externalServicePurchasePriceOverall;
    }

    @NonNull
    public BigDecimal getExternalServiceSellingPriceOverall() {

        return this.externalServiceSellingPriceOverall;
    }

    @NonNull
    public BigDecimal getValueOverall() {

        // Returns the stored total as set; it is not recomputed from the component amounts on each
        // call.
        return this.valueOverall;
    }

    @Nullable
    public LocalDate getProjectExecutionStartDate() {

        return this.projectExecutionStartDate;
    }

    @Nullable
    public LocalDate getProjectExecutionEndDate() {

        return this.projectExecutionEndDate;
    }

    @NonNull
    public LocalDate getAccountingMonth() {

        // Returns the full date including its day, exactly as passed to the setter.
        return this.accountingMonth;
    }

    @Nullable
    public LocalDate getAccountingMonthPlanned() {

        return this.accountingMonthPlanned;
    }

    @NonNull
    public LocalDateTime getMeasurementStateOn() {

        // Returns the timestamp with its nanosecond part intact; nothing truncates it to seconds.
        return this.measurementStateOn;
    }

    @NonNull
    public String getMeasurementStateDE() {

        return this.measurementStateDE;
    }

    @NonNull
    public String getMeasurementTypeDE() {

        return this.measurementTypeDE;
    }

    @Nullable
    public Long getPssId() {

        // Boxed Long that may be null. Assigning it to a primitive long unboxes it and throws
        // NullPointerException when absent.
        return this.pssId;
    }

    @NonNull
    public String getPssState() {

        return this.pssState;
    }

    @Nullable
    public LocalDate getInvoiceDate() {

        // May return null, unlike getInvoiceNumber, which is declared non-null.
        return this.invoiceDate;
    }

    @Nullable
    public LocalDate getInvoicePostingDate() {

        return this.invoicePostingDate;
    }

    @NonNull
    public String getInvoiceNumber() {

        return this.invoiceNumber;
    }

    @NonNull
    public String getInvoiceOrderNumber() {

        return this.invoiceOrderNumber;
    }

    @NonNull
    public String getInvoiceResponsiblePersonFullName() {

        return this.invoiceResponsiblePersonFullName;
    }

    @NonNull
    public String getAssignedUserFullName() {

        return this.assignedUserFullName;
    }

    @NonNull
    public LocalDateTime getCreatedOn() {

        // Returns null on an instance whose setter has not run, because the field starts out null
        // and the getter does not check it.
        return this.createdOn;
    }

    @NonNull
    public String getCreatedBy() {

        return this.createdBy;
    }

    @NonNull
    public LocalDateTime getUpdatedOn() {

        return this.updatedOn;
    }

    @NonNull
    public String getUpdatedBy() {

        return this.updatedBy;
    }

    @NonNull
    public String getRemarks() {

        // No trimming or normalisation happens on the way in or out; the string is returned
        // exactly as given to setRemarks.
        return this.remarks;
    }

    @NonNull
    public String getRemarksInternal() {

        return this.remarksInternal;
    }

    public void setEntityNumber(@NonNull final String entityNumber) {

        // The null check runs before the assignment, so a rejected call throws and leaves the
        // previous value of the field untouched. The same order holds in every non-null setter
        // below.
        if (entityNumber == null) {
            // The message names the parameter, which is the only way a stack trace tells which of
            // the many setters got null.
            throw new NullPointerException("entityNumber is marked non-null but is null");
        }
        this.entityNumber = entityNumber;
    }

    public void setEntityAlias(@NonNull final String entityAlias) {

        if (entityAlias == null) {
            throw new NullPointerException("entityAlias is marked non-null but is null");
        }
        this.entityAlias = entityAlias;
    }

    public void setStageNumber(@NonNull final String stageNumber) {

        if (stageNumber == null) {
            throw new NullPointerException("stageNumber is marked non-null but is null");
        }
        this.stageNumber = stageNumber;
    }

    public void setStageAlias(@NonNull final String stageAlias) {

        if (stageAlias == null) {
            throw new NullPointerException("stageAlias is marked non-null but is null");
        }
        this.stageAlias = stageAlias;
    }

    public void setStageVersion(@Nullable final Integer stageVersion) {

        // No check, because the field is @Nullable: passing null clears any earlier version.
        this.stageVersion = stageVersion;
    }

    public void setCustomerName(@NonNull final String customerName) {

        if (customerName == null) {
            // Only null is refused; an empty or blank name is stored as is.
            throw new NullPointerException("customerName is marked non-null but is null");
        }
        this.customerName = customerName;
    }

    public void setProjectName(@NonNull final String projectName) {

        if (projectName == null) {
            throw new NullPointerException("projectName is marked non-null but is null");
        }
        this.projectName = projectName;
    }

    public void setProjectReferenceId(@NonNull final String projectReferenceId) {

        if (projectReferenceId == null) {
            throw new NullPointerException("projectReferenceId is marked non-null but is null");
        }
        this.projectReferenceId = projectReferenceId;
    }

    public void setCostCenter(@NonNull final String costCenter) {

        if (costCenter == null) {
            throw new NullPointerException("costCenter is marked non-null but is null");
        }
        this.costCenter = costCenter;
    }

    public void setMeasurementNumber(@NonNull final String measurementNumber) {

        if (measurementNumber == null) {
            throw new NullPointerException("measurementNumber is marked non-null but is null");
        }
        this.measurementNumber = measurementNumber;
    }

    public void setReleaseOrderName(@NonNull final String releaseOrderName) {

        if (releaseOrderName == null) {
            throw new NullPointerException("releaseOrderName is marked non-null but is null");
        }
        this.releaseOrderName = releaseOrderName;
    }

    public void setConstructionSite(@NonNull final String constructionSite) {

        if (constructionSite == null) {
            throw new NullPointerException("constructionSite is marked non-null but is null");
        }
        this.constructionSite = constructionSite;
    }

    public void setWageOverall(@NonNull final BigDecimal wageOverall) {

        // The value is stored without rescaling. For example, 10 and 10.00 are both accepted, and
        // the instance then differs in equals depending on which one was set.
        if (wageOverall == null) {
            throw new NullPointerException("wageOverall is marked non-null but is null");
        }
        // The reference is kept as given; since BigDecimal is immutable, no defensive copy is
        // needed for the field to stay fixed.
        this.wageOverall = wageOverall;
    }

    public void setCompanyWageOverall(@NonNull final BigDecimal companyWageOverall) {

        if (companyWageOverall == null) {
            throw new NullPointerException("companyWageOverall is marked non-null but is null");
        }
        this.companyWageOverall = companyWageOverall;
    }

    public void setMaterialPurchasePriceOverall(@NonNull final BigDecimal materialPurchasePriceOverall) {

        if (materialPurchasePriceOverall == null) {
            throw new NullPointerException("materialPurchasePriceOverall is marked non-null but is null");
        }
        this.materialPurchasePriceOverall = materialPurchasePriceOverall;
    }

    public void setMaterialSellingPriceOverall(@NonNull final BigDecimal materialSellingPriceOverall) {

        if (materialSellingPriceOverall == null) {
            throw new NullPointerException("materialSellingPriceOverall is marked non-null but is null");
        }
        this.materialSellingPriceOverall = materialSellingPriceOverall;
    }

    public void setNalPurchasePriceOverall(@NonNull final BigDecimal nalPurchasePriceOverall) {

        if (nalPurchasePriceOverall == null) {
            throw new NullPointerException("nalPurchasePriceOverall is marked non-null but is null");
        }
        this.nalPurchasePriceOverall = nalPurchasePriceOverall;
    }

    public void setNalSellingPriceOverall(@NonNull final BigDecimal nalSellingPriceOverall) {

        if (nalSellingPriceOverall == null) {
            throw new NullPointerException("nalSellingPriceOverall is marked non-null but is null");
        }
        this.nalSellingPriceOverall = nalSellingPriceOverall;
    }

    public void setExternalServicePurchasePriceOverall(@NonNull final BigDecimal externalServicePurchasePriceOverall) {

        if (externalServicePurchasePriceOverall == null) {
            throw new NullPointerException("externalServicePurchasePriceOverall is marked non-null but is null");
        }
        this.externalServicePurchasePriceOverall = externalServicePurchasePriceOverall;
    }

    public void setExternalServiceSellingPriceOverall(@NonNull final BigDecimal externalServiceSellingPriceOverall) {

        if (externalServiceSellingPriceOverall == null) {
            throw new NullPointerException("externalServiceSellingPriceOverall is marked non-null but is null");
        }
        this.externalServiceSellingPriceOverall = externalServiceSellingPriceOverall;
    }

    public void setValueOverall(@NonNull final BigDecimal valueOverall) {

        // Only the null check applies; the value is never compared with the component totals set
        // through the other setters.
        if (valueOverall == null) {
            throw new NullPointerException("valueOverall is marked non-null but is null");
        }
        this.valueOverall = valueOverall;
    }

    public void setProjectExecutionStartDate(@Nullable final LocalDate projectExecutionStartDate) {

        // Stores null or any date without checking it against projectExecutionEndDate.
        this.projectExecutionStartDate = projectExecutionStartDate;
    }

    public void setProjectExecutionEndDate(@Nullable final LocalDate projectExecutionEndDate) {

        // Same as the start-date setter: null is allowed and no range check is made.
        this.projectExecutionEndDate = projectExecutionEndDate;
    }

    public void setAccountingMonth(@NonNull final LocalDate accountingMonth) {

        // Rejects null but accepts any day of the month, which later matters for equality.
        if (accountingMonth == null) {
            throw new NullPointerException("accountingMonth is marked non-null but is null");
        }
        this.accountingMonth = accountingMonth;
    }

    public void setAccountingMonthPlanned(@Nullable final LocalDate accountingMonthPlanned) {

        // Nullable, so passing null removes a previously planned month.
        this.accountingMonthPlanned = accountingMonthPlanned;
    }

    public void setMeasurementStateOn(@NonNull final LocalDateTime measurementStateOn) {

        if (measurementStateOn == null) {
            // Same guard as the other non-null setters: on null it throws before the field is
            // touched.
            throw new NullPointerException("measurementStateOn is marked non-null but is null");
        }
        this.measurementStateOn = measurementStateOn;
    }

    public void setMeasurementStateDE(@NonNull final String measurementStateDE) {

        if (measurementStateDE == null) {
            throw new NullPointerException("measurementStateDE is marked non-null but is null");
        }
        this.measurementStateDE = measurementStateDE;
    }

    public void setMeasurementTypeDE(@NonNull final String measurementTypeDE) {

        if (measurementTypeDE == null) {
            throw new NullPointerException("measurementTypeDE is marked non-null but is null");
        }
        this.measurementTypeDE = measurementTypeDE;
    }

    public void setPssId(@Nullable final Long pssId) {

        // No check, because the field is @Nullable; null means the row has no id.
        this.pssId = pssId;
    }

    public void setPssState(@NonNull final String pssState) {

        // Required even when pssId is null, since this setter refuses null regardless of the id.
        if (pssState == null) {
            throw new NullPointerException("pssState is marked non-null but is null");
        }
        this.pssState = pssState;
    }

    public void setInvoiceDate(@Nullable final LocalDate invoiceDate) {

        // Accepts null, clearing any earlier invoice date.
        this.invoiceDate = invoiceDate;
    }

    public void setInvoicePostingDate(@Nullable final LocalDate invoicePostingDate) {

        // Accepts null and any date; no order against invoiceDate is checked.
        this.invoicePostingDate = invoicePostingDate;
    }

    public void setInvoiceNumber(@NonNull final String invoiceNumber) {

        if (invoiceNumber == null) {
            // Throws for null only; an empty invoice number passes and is stored as given.
            throw new NullPointerException("invoiceNumber is marked non-null but is null");
        }
        this.invoiceNumber = invoiceNumber;
    }

    public void setInvoiceOrderNumber(@NonNull final String invoiceOrderNumber) {

        if (invoiceOrderNumber == null) {
            throw new NullPointerException("invoiceOrderNumber is marked non-null but is null");
        }
        this.invoiceOrderNumber = invoiceOrderNumber;
    }

    public void setInvoiceResponsiblePersonFullName(@NonNull final String invoiceResponsiblePersonFullName) {

        if (invoiceResponsiblePersonFullName == null) {
            throw new NullPointerException("invoiceResponsiblePersonFullName is marked non-null but is null");
        }
        this.invoiceResponsiblePersonFullName = invoiceResponsiblePersonFullName;
    }

    public void setAssignedUserFullName(@NonNull final String assignedUserFullName) {

        if (assignedUserFullName == null) {
            throw new NullPointerException("assignedUserFullName is marked non-null but is null");
        }
        this.assignedUserFullName = assignedUserFullName;
    }

    public void setCreatedOn(@NonNull final LocalDateTime createdOn) {

        if (createdOn == null) {
            throw new NullPointerException("createdOn is marked non-null but is null");
        }
        this.createdOn = createdOn;
    }

    public void setCreatedBy(@NonNull final String createdBy) {

        if (createdBy == null) {
            throw new NullPointerException("createdBy is marked non-null but is null");
        }
        this.createdBy = createdBy;
    }

    public void setUpdatedOn(@NonNull final LocalDateTime updatedOn) {

        if (updatedOn == null) {
            // No comparison with createdOn, so an updatedOn earlier than createdOn is accepted.
            throw new NullPointerException("updatedOn is marked non-null but is null");
        }
        this.updatedOn = updatedOn;
    }

    public void setUpdatedBy(@NonNull final String updatedBy) {

        if (updatedBy == null) {
            throw new NullPointerException("updatedBy is marked non-null but is null");
        }
        this.updatedBy = updatedBy;
    }

    public void setRemarks(@NonNull final String remarks) {

        // Only null is rejected; an empty string is a legal "no remarks" value.
        if (remarks == null) {
            throw new NullPointerException("remarks is marked non-null but is null");
        }
        this.remarks = remarks;
    }

    public void setRemarksInternal(@NonNull final String remarksInternal) {

        // Same null guard as setRemarks; the two remark fields are set and checked independently.
        if (remarksInternal == null) {
            throw new NullPointerException("remarksInternal is marked non-null but is null");
        }
        this.remarksInternal = remarksInternal;
    }

    @Override
    public boolean equals(final Object o) {

        // Identity shortcut: comparing an instance with itself returns true before any field is
        // read.
        if (o == this)
            return true;
        // instanceof is false for null, so equals(null) returns false here without a separate null
        // check; objects of unrelated types return false the same way.
        if (!(o instanceof NotAccountedMeasurementUngrouped))
            return false;
        final NotAccountedMeasurementUngrouped other = (NotAccountedMeasurementUngrouped) o;
        // Asks the other object whether it accepts this one. A subclass that overrides canEqual
        // can refuse equality with a plain instance, keeping equals symmetric in both directions.
        if (!other.canEqual(this))
            return false;
        // The two boxed numeric fields are compared first, then the rest in declaration order. The
        // first mismatch returns false at once, so the order changes only how early a difference
        // is found, not the result.
        final Object this$stageVersion = this.getStageVersion();
        final Object other$stageVersion = other.getStageVersion();
        // Null-safe comparison: two nulls count as equal, and one null against a value counts as
        // unequal. For example, version null versus null continues, while null versus 2 returns
        // false.
        if (this$stageVersion == null ? other$stageVersion != null : !this$stageVersion.equals(other$stageVersion))
            return false;
        final Object this$pssId = this.getPssId();
        final Object other$pssId = other.getPssId();
        if (this$pssId == null ? other$pssId != null : !this$pssId.equals(other$pssId))
            return false;
        final Object this$entityNumber = this.getEntityNumber();
        final Object other$entityNumber = other.getEntityNumber();
        // Compared even though the setter refuses null, because a fresh instance still holds null
        // until setEntityNumber runs; two unset fields therefore match.
        if (this$entityNumber == null ? other$entityNumber != null : !this$entityNumber.equals(other$entityNumber))
            return false;
        final Object this$entityAlias = this.getEntityAlias();
        final Object other$entityAlias = other.getEntityAlias();
        if (this$entityAlias == null ? other$entityAlias != null : !this$entityAlias.equals(other$entityAlias))
            return false;
        final Object this$stageNumber = this.getStageNumber();
        final Object other$stageNumber = other.getStageNumber();
        if (this$stageNumber == null ? other$stageNumber != null : !this$stageNumber.equals(other$stageNumber))
            return false;
        final Object this$stageAlias = this.getStageAlias();
        final Object other$stageAlias = other.getStageAlias();
        if (this$stageAlias == null ? other$stageAlias != null : !this$stageAlias.equals(other$stageAlias))
            return false;
        final Object this$customerName = this.getCustomerName();
        final Object other$customerName = other.getCustomerName();
        if (this$customerName == null ? other$customerName != null : !this$customerName.equals(other$customerName))
            return false;
        final Object this$projectName = this.getProjectName();
        final Object other$projectName = other.getProjectName();
        if (this$projectName == null ? other$projectName != null : !this$projectName.equals(other$projectName))
            return false;
        final Object this$projectReferenceId = this.getProjectReferenceId();
        final Object other$projectReferenceId = other.getProjectReferenceId();
        if (this$projectReferenceId == null ? other$projectReferenceId != null
                : !this$projectReferenceId.equals(other$projectReferenceId))
            return false;
        final Object this$costCenter = this.getCostCenter();
        final Object other$costCenter = other.getCostCenter();
        if (this$costCenter == null ? other$costCenter != null : !this$costCenter.equals(other$costCenter))
            return false;
        final Object this$measurementNumber = this.getMeasurementNumber();
        final Object other$measurementNumber = other.getMeasurementNumber();
        if (this$measurementNumber == null ? other$measurementNumber != null
                : !this$measurementNumber.equals(other$measurementNumber))
            return false;
        final Object this$releaseOrderName = this.getReleaseOrderName();
        final Object other$releaseOrderName = other.getReleaseOrderName();
        if (this$releaseOrderName == null ? other$releaseOrderName != null
                : !this$releaseOrderName.equals(other$releaseOrderName))
            return false;
        final Object this$constructionSite = this.getConstructionSite();
        final Object other$constructionSite = other.getConstructionSite();
        if (this$constructionSite == null ? other$constructionSite != null
                : !this$constructionSite.equals(other$constructionSite))
            return false;
        // BigDecimal.equals also compares scale, so 2.5 and 2.50 are unequal here even though
        // compareTo would call them the same amount. This holds for all nine totals below.
        final Object this$wageOverall = this.getWageOverall();
        final Object other$wageOverall = other.getWageOverall();
        if (this$wageOverall == null ? other$wageOverall != null : !this$wageOverall.equals(other$wageOverall))
            return false;
        final Object this$companyWageOverall = this.getCompanyWageOverall();
        final Object other$companyWageOverall = other.getCompanyWageOverall();
        if (this$companyWageOverall == null ? other$companyWageOverall != null
                : !this$companyWageOverall.equals(other$companyWageOverall))
            return false;
        final Object this$materialPurchasePriceOverall = this.getMaterialPurchasePriceOverall();
        final Object other$materialPurchasePriceOverall = other.getMaterialPurchasePriceOverall();
        if (this$materialPurchasePriceOverall == null ? other$materialPurchasePriceOverall != null
                : !this$materialPurchasePriceOverall.equals(other$materialPurchasePriceOverall))
            return false;
        final Object this$materialSellingPriceOverall = this.getMaterialSellingPriceOverall();
        final Object other$materialSellingPriceOverall = other.getMaterialSellingPriceOverall();
        if (this$materialSellingPriceOverall == null ? other$materialSellingPriceOverall != null
                : !this$materialSellingPriceOverall.equals(other$materialSellingPriceOverall))
            return false;
        final Object this$nalPurchasePriceOverall = this.getNalPurchasePriceOverall();
        final Object other$nalPurchasePriceOverall = other.getNalPurchasePriceOverall();
        if (this$nalPurchasePriceOverall == null ? other$nalPurchasePriceOverall != null
                : !this$nalPurchasePriceOverall.equals(other$nalPurchasePriceOverall))
            return false;
        final Object this$nalSellingPriceOverall = this.getNalSellingPriceOverall();
        final Object other$nalSellingPriceOverall = other.getNalSellingPriceOverall();
        if (this$nalSellingPriceOverall == null ? other$nalSellingPriceOverall != null
                : !this$nalSellingPriceOverall.equals(other$nalSellingPriceOverall))
            return false;
        final Object this$externalServicePurchasePriceOverall = this.getExternalServicePurchasePriceOverall();
        final Object other$externalServicePurchasePriceOverall = other.getExternalServicePurchasePriceOverall();
        if (this$externalServicePurchasePriceOverall == null ? other$externalServicePurchasePriceOverall != null
                : !this$externalServicePurchasePriceOverall.equals(other$externalServicePurchasePriceOverall))
            return false;
        final Object this$externalServiceSellingPriceOverall = this.getExternalServiceSellingPriceOverall();
        final Object other$externalServiceSellingPriceOverall = other.getExternalServiceSellingPriceOverall();
        if (this$externalServiceSellingPriceOverall == null ? other$externalServiceSellingPriceOverall != null
                : !this$externalServiceSellingPriceOverall.equals(other$externalServiceSellingPriceOverall))
            return false;
        final Object this$valueOverall = this.getValueOverall();
        final Object other$valueOverall = other.getValueOverall();
        if (this$valueOverall == null ? other$valueOverall != null : !this$valueOverall.equals(other$valueOverall))
            return false;
        // LocalDate.equals compares the calendar date exactly; a null date equals only another
        // null.
        final Object this$projectExecutionStartDate = this.getProjectExecutionStartDate();
        final Object other$projectExecutionStartDate = other.getProjectExecutionStartDate();
        if (this$projectExecutionStartDate == null ? other$projectExecutionStartDate != null
                : !this$projectExecutionStartDate.equals(other$projectExecutionStartDate))
            return false;
        final Object this$projectExecutionEndDate = this.getProjectExecutionEndDate();
        final Object other$projectExecutionEndDate = other.getProjectExecutionEndDate();
        if (this$projectExecutionEndDate == null ? other$projectExecutionEndDate != null
                : !this$projectExecutionEndDate.equals(other$projectExecutionEndDate))
            return false;
        // Because the full date is compared, two rows whose accounting dates fall in the same
        // month but on different days are unequal.
        final Object this$accountingMonth = this.getAccountingMonth();
        final Object other$accountingMonth = other.getAccountingMonth();
        if (this$accountingMonth == null ? other$accountingMonth != null
                : !this$accountingMonth.equals(other$accountingMonth))
            return false;
        final Object this$accountingMonthPlanned = this.getAccountingMonthPlanned();
        final Object other$accountingMonthPlanned = other.getAccountingMonthPlanned();
        if (this$accountingMonthPlanned == null ? other$accountingMonthPlanned != null
                : !this$accountingMonthPlanned.equals(other$accountingMonthPlanned))
            return false;
        // LocalDateTime equality includes nanoseconds, so rows must carry exactly the same
        // timestamp to match.
        final Object this$measurementStateOn = this.getMeasurementStateOn();
        final Object other$measurementStateOn = other.getMeasurementStateOn();
        if (this$measurementStateOn == null ? other$measurementStateOn != null
                : !this$measurementStateOn.equals(other$measurementStateOn))
            return false;
        // String.equals is case-sensitive, so state strings differing only in letter case make the
        // rows unequal.
        final Object this$measurementStateDE = this.getMeasurementStateDE();
        final Object other$measurementStateDE = other.getMeasurementStateDE();
        if (this$measurementStateDE == null ? other$measurementStateDE != null
                : !this$measurementStateDE.equals(other$measurementStateDE))
            return false;
        final Object this$measurementTypeDE = this.getMeasurementTypeDE();
        final Object other$measurementTypeDE = other.getMeasurementTypeDE();
        if (this$measurementTypeDE == null ? other$measurementTypeDE != null
                : !this$measurementTypeDE.equals(other$measurementTypeDE))
            return false;
        final Object this$pssState = this.getPssState();
        final Object other$pssState = other.getPssState();
        if (this$pssState == null ? other$pssState != null : !this$pssState.equals(other$pssState))
            return false;
        final Object this$invoiceDate = this.getInvoiceDate();
        final Object other$invoiceDate = other.getInvoiceDate();
        if (this$invoiceDate == null ? other$invoiceDate != null : !this$invoiceDate.equals(other$invoiceDate))
            return false;
        final Object this$invoicePostingDate = this.getInvoicePostingDate();
        final Object other$invoicePostingDate = other.getInvoicePostingDate();
        if (this$invoicePostingDate == null ? other$invoicePostingDate != null
                : !this$invoicePostingDate.equals(other$invoicePostingDate))
            return false;
        final Object this$invoiceNumber = this.getInvoiceNumber();
        final Object other$invoiceNumber = other.getInvoiceNumber();
        if (this$invoiceNumber == null ? other$invoiceNumber != null : !this$invoiceNumber.equals(other$invoiceNumber))
            return false;
        final Object this$invoiceOrderNumber = this.getInvoiceOrderNumber();
        final Object other$invoiceOrderNumber = other.getInvoiceOrderNumber();
        if (this$invoiceOrderNumber == null ? other$invoiceOrderNumber != null
                : !this$invoiceOrderNumber.equals(other$invoiceOrderNumber))
            return false;
        final Object this$invoiceResponsiblePersonFullName = this.getInvoiceResponsiblePersonFullName();
        final Object other$invoiceResponsiblePersonFullName = other.getInvoiceResponsiblePersonFullName();
        if (this$invoiceResponsiblePersonFullName == null ? other$invoiceResponsiblePersonFullName != null
                : !this$invoiceResponsiblePersonFullName.equals(other$invoiceResponsiblePersonFullName))
            return false;
        final Object this$assignedUserFullName = this.getAssignedUserFullName();
        final Object other$assignedUserFullName = other.getAssignedUserFullName();
        if (this$assignedUserFullName == null ? other$assignedUserFullName != null
                : !this$assignedUserFullName.equals(other$assignedUserFullName))
            return false;
        final Object this$createdOn = this.getCreatedOn();
        final Object other$createdOn = other.getCreatedOn();
        if (this$createdOn == null ? other$createdOn != null : !this$createdOn.equals(other$createdOn))
            return false;
        final Object this$createdBy = this.getCreatedBy();
        final Object other$createdBy = other.getCreatedBy();
        if (this$createdBy == null ? other$createdBy != null : !this$createdBy.equals(other$createdBy))
            return false;
        final Object this$updatedOn = this.getUpdatedOn();
        final Object other$updatedOn = other.getUpdatedOn();
        if (this$updatedOn == null ? other$updatedOn != null : !this$updatedOn.equals(other$updatedOn))
            return false;
        final Object this$updatedBy = this.getUpdatedBy();
        final Object other$updatedBy = other.getUpdatedBy();
        if (this$updatedBy == null ? other$updatedBy != null : !this$updatedBy.equals(other$updatedBy))
            return false;
        // Free-text fields are compared character for character, including whitespace.
        final Object this$remarks = this.getRemarks();
        final Object other$remarks = other.getRemarks();
        if (this$remarks == null ? other$remarks != null : !this$remarks.equals(other$remarks))
            return false;
        final Object this$remarksInternal = this.getRemarksInternal();
        final Object other$remarksInternal = other.getRemarksInternal();
        if (this$remarksInternal == null ? other$remarksInternal != null
                : !this$remarksInternal.equals(other$remarksInternal))
            return false;
        // Reached only when all 42 field pairs matched; any single difference has already returned
        // false above.
        return true;
    }

    /**
     * Protected hook used by equals. A subclass that adds fields can override it to accept only
     * its own type, so neither a base instance nor the subclass instance claims equality with the
     * other.
     */
    protected boolean canEqual(final Object other) {

        return other instanceof NotAccountedMeasurementUngrouped;
    }

    @Override
    public int hashCode() {

        final int PRIME = 59;
        // The hash starts at 1, and each field does result = result * 59 + h, where h is the
        // field's hash or 43 when it is null. For a fresh instance with all fields null: 1*59+43 =
        // 102 after stageVersion, then 102*59+43 = 6061 after pssId, and so on.
        int result = 1;
        final Object $stageVersion = this.getStageVersion();
        // With stageVersion 3 (Integer hash 3): 1*59+3 = 62. If pssId is then null: 62*59+43 =
        // 3701.
        result = result * 59 + ($stageVersion == null ? 43 : $stageVersion.hashCode());
        final Object $pssId = this.getPssId();
        // Fields are hashed in the same order and set as equals compares them, so equal instances
        // always produce equal hashes.
        result = result * 59 + ($pssId == null ? 43 : $pssId.hashCode());
        final Object $entityNumber = this.getEntityNumber();
        result = result * 59 + ($entityNumber == null ? 43 : $entityNumber.hashCode());
        final Object $entityAlias = this.getEntityAlias();
        result = result * 59 + ($entityAlias == null ? 43 : $entityAlias.hashCode());
        final Object $stageNumber = this.getStageNumber();
        result = result * 59 + ($stageNumber == null ? 43 : $stageNumber.hashCode());
        final Object $stageAlias = this.getStageAlias();
        result = result * 59 + ($stageAlias == null ? 43 : $stageAlias.hashCode());
        final Object $customerName = this.getCustomerName();
        result = result * 59 + ($customerName == null ? 43 : $customerName.hashCode());
        final Object $projectName = this.getProjectName();
        result = result * 59 + ($projectName == null ? 43 : $projectName.hashCode());
        final Object $projectReferenceId = this.getProjectReferenceId();
        result = result * 59 + ($projectReferenceId == null ? 43 : $projectReferenceId.hashCode());
        final Object $costCenter = this.getCostCenter();
        result = result * 59 + ($costCenter == null ? 43 : $costCenter.hashCode());
        final Object $measurementNumber = this.getMeasurementNumber();
        result = result * 59 + ($measurementNumber == null ? 43 : $measurementNumber.hashCode());
        final Object $releaseOrderName = this.getReleaseOrderName();
        result = result * 59 + ($releaseOrderName == null ? 43 : $releaseOrderName.hashCode());
        final Object $constructionSite = this.getConstructionSite();
        result = result * 59 + ($constructionSite == null ? 43 : $constructionSite.hashCode());
        // BigDecimal.hashCode depends on scale just as its equals does, so 2.5 and 2.50 usually
        // hash differently, which stays consistent with equals treating them as unequal.
        final Object $wageOverall = this.getWageOverall();
        result = result * 59 + ($wageOverall == null ? 43 : $wageOverall.hashCode());
        final Object $companyWageOverall = this.getCompanyWageOverall();
        result = result * 59 + ($companyWageOverall == null ? 43 : $companyWageOverall.hashCode());
        final Object $materialPurchasePriceOverall = this.getMaterialPurchasePriceOverall();
        result = result * 59 + ($materialPurchasePriceOverall == null ? 43 : $materialPurchasePriceOverall.hashCode());
        final Object $materialSellingPriceOverall = this.getMaterialSellingPriceOverall();
        result = result * 59 + ($materialSellingPriceOverall == null ? 43 : $materialSellingPriceOverall.hashCode());
        final Object $nalPurchasePriceOverall = this.getNalPurchasePriceOverall();
        result = result * 59 + ($nalPurchasePriceOverall == null ? 43 : $nalPurchasePriceOverall.hashCode());
        final Object $nalSellingPriceOverall = this.getNalSellingPriceOverall();
        result = result * 59 + ($nalSellingPriceOverall == null ? 43 : $nalSellingPriceOverall.hashCode());
        final Object $externalServicePurchasePriceOverall = this.getExternalServicePurchasePriceOverall();
        result = result * 59 + ($externalServicePurchasePriceOverall == null ? 43
                : $externalServicePurchasePriceOverall.hashCode());
        final Object $externalServiceSellingPriceOverall = this.getExternalServiceSellingPriceOverall();
        result = result * 59 + ($externalServiceSellingPriceOverall == null ? 43
                : $externalServiceSellingPriceOverall.hashCode());
        final Object $valueOverall = this.getValueOverall();
        result = result * 59 + ($valueOverall == null ? 43 : $valueOverall.hashCode());
        final Object $projectExecutionStartDate = this.getProjectExecutionStartDate();
        result = result * 59 + ($projectExecutionStartDate == null ? 43 : $projectExecutionStartDate.hashCode());
        final Object $projectExecutionEndDate = this.getProjectExecutionEndDate();
        result = result * 59 + ($projectExecutionEndDate == null ? 43 : $projectExecutionEndDate.hashCode());
        final Object $accountingMonth = this.getAccountingMonth();
        result = result * 59 + ($accountingMonth == null ? 43 : $accountingMonth.hashCode());
        final Object $accountingMonthPlanned = this.getAccountingMonthPlanned();
        result = result * 59 + ($accountingMonthPlanned == null ? 43 : $accountingMonthPlanned.hashCode());
        // LocalDateTime's hash covers its nanoseconds, in line with the exact-timestamp comparison
        // in equals.
        final Object $measurementStateOn = this.getMeasurementStateOn();
        result = result * 59 + ($measurementStateOn == null ? 43 : $measurementStateOn.hashCode());
        final Object $measurementStateDE = this.getMeasurementStateDE();
        result = result * 59 + ($measurementStateDE == null ? 43 : $measurementStateDE.hashCode());
        final Object $measurementTypeDE = this.getMeasurementTypeDE();
        result = result * 59 + ($measurementTypeDE == null ? 43 : $measurementTypeDE.hashCode());
        final Object $pssState = this.getPssState();
        result = result * 59 + ($pssState == null ? 43 : $pssState.hashCode());
        final Object $invoiceDate = this.getInvoiceDate();
        result = result * 59 + ($invoiceDate == null ? 43 : $invoiceDate.hashCode());
        final Object $invoicePostingDate = this.getInvoicePostingDate();
        result = result * 59 + ($invoicePostingDate == null ? 43 : $invoicePostingDate.hashCode());
        final Object $invoiceNumber = this.getInvoiceNumber();
        result = result * 59 + ($invoiceNumber == null ? 43 : $invoiceNumber.hashCode());
        final Object $invoiceOrderNumber = this.getInvoiceOrderNumber();
        result = result * 59 + ($invoiceOrderNumber == null ? 43 : $invoiceOrderNumber.hashCode());
        final Object $invoiceResponsiblePersonFullName = this.getInvoiceResponsiblePersonFullName();
        result = result * 59
                + ($invoiceResponsiblePersonFullName == null ? 43 : $invoiceResponsiblePersonFullName.hashCode());
        final Object $assignedUserFullName = this.getAssignedUserFullName();
        result = result * 59 + ($assignedUserFullName == null ? 43 : $assignedUserFullName.hashCode());
        final Object $createdOn = this.getCreatedOn();
        result = result * 59 + ($createdOn == null ? 43 : $createdOn.hashCode());
        final Object $createdBy = this.getCreatedBy();
        result = result * 59 + ($createdBy == null ? 43 : $createdBy.hashCode());
        final Object $updatedOn = this.getUpdatedOn();
        result = result * 59 + ($updatedOn == null ? 43 : $updatedOn.hashCode());
        final Object $updatedBy = this.getUpdatedBy();
        result = result * 59 + ($updatedBy == null ? 43 : $updatedBy.hashCode());
        final Object $remarks = this.getRemarks();
        result = result * 59 + ($remarks == null ? 43 : $remarks.hashCode());
        final Object $remarksInternal = this.getRemarksInternal();
        result = result * 59 + ($remarksInternal == null ? 43 : $remarksInternal.hashCode());
        // The int arithmetic wraps around silently on overflow, which is expected for hashes.
        // Since every field feeds the hash and all setters are public, changing any field of an
        // instance already used as a HashMap key or HashSet element makes it impossible to find
        // there.
        return result;
    }

    @Override
    public String toString() {

        // Lists all 42 fields in declaration order, with pssId appearing between measurementTypeDE
        // and pssState. Null fields print as "null" through string concatenation, BigDecimal
        // values use their own toString (which may show exponent notation), and the output carries
        // internal remarks and person names along with everything else.
        return "NotAccountedMeasurementUngrouped(entityNumber=" + this.getEntityNumber() + ", entityAlias="
                + this.getEntityAlias() + ", stageNumber=" + this.getStageNumber() + ", stageAlias="
                + this.getStageAlias() + ", stageVersion=" + this.getStageVersion() + ", customerName="
                + this.getCustomerName() + ", projectName=" + this.getProjectName() + ", projectReferenceId="
                + this.getProjectReferenceId() + ", costCenter=" + this.getCostCenter() + ", measurementNumber="
                + this.getMeasurementNumber() + ", releaseOrderName=" + this.getReleaseOrderName()
                + ", constructionSite=" + this.getConstructionSite() + ", wageOverall="
                + this.getWageOverall() + ", companyWageOverall=" + this.getCompanyWageOverall()
                + ", materialPurchasePriceOverall=" + this.getMaterialPurchasePriceOverall()
                + ", materialSellingPriceOverall=" + this.getMaterialSellingPriceOverall()
                + ", nalPurchasePriceOverall=" + this.getNalPurchasePriceOverall() + ", nalSellingPriceOverall="
                + this.getNalSellingPriceOverall() + ", externalServicePurchasePriceOverall="
                + this.getExternalServicePurchasePriceOverall() + ", externalServiceSellingPriceOverall="
                + this.getExternalServiceSellingPriceOverall() + ", valueOverall=" + this.getValueOverall()
                + ", projectExecutionStartDate=" + this.getProjectExecutionStartDate() + ", projectExecutionEndDate="
                + this.getProjectExecutionEndDate() + ", accountingMonth=" + this.getAccountingMonth()
                + ", accountingMonthPlanned=" + this.getAccountingMonthPlanned() + ", measurementStateOn="
                + this.getMeasurementStateOn() + ", measurementStateDE=" + this.getMeasurementStateDE()
                + ", measurementTypeDE=" + this.getMeasurementTypeDE() + ", pssId=" + this.getPssId() + ", pssState="
                + this.getPssState() + ", invoiceDate=" + this.getInvoiceDate() + ", invoicePostingDate="
                + this.getInvoicePostingDate() + ", invoiceNumber=" + this.getInvoiceNumber()
                + ", invoiceOrderNumber=" + this.getInvoiceOrderNumber() + ", invoiceResponsiblePersonFullName="
                + this.getInvoiceResponsiblePersonFullName() + ", assignedUserFullName="
                + this.getAssignedUserFullName() + ", createdOn=" + this.getCreatedOn() + ", createdBy="
                + this.getCreatedBy() + ", updatedOn=" + this.getUpdatedOn() + ", updatedBy=" + this.getUpdatedBy()
                + ", remarks=" + this.getRemarks() + ", remarksInternal=" + this.getRemarksInternal() + ")";
    }
}
