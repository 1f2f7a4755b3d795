/*
 * Holds one position as a flat, mutable set of values: audit data, a quantity and three factors
 * with a product, numbering and four grouping keys, texts, and many per-unit and aggregated wage
 * and price figures. Every field starts as null and no method computes, validates or cross-checks
 * anything, so the object shows exactly the last values written, in whatever order the setters
 * were called. Getters hand back the stored reference and setters replace it. Equality is plain
 * object identity, because equals and hashCode are not overridden.
 */
package de.minerel.erp.service.model.internal.print.measurement;

import de.minerel.erp.service.model.jpa.EntityState;
import de.minerel.erp.service.model.jpa.shared.EPositionType;

import java.math.BigDecimal;
import java.time.LocalDateTime;

/**
 * Affects only duplicate-code reporting in tools; javac ignores warning names it does not
 * recognize, so compiled behaviour is unchanged.
 */
@SuppressWarnings("Duplicates")
public class MeasurementPositionPrintStandard {

    /**
     * Boxed Long, so an unset id reads as null rather than 0, and unboxing it without a check
     * throws NullPointerException.
     */
    private Long            id;
    /**
     * createdOn and createdBy are private, so unlike the update and delete fields they change only
     * through their setters.
     */
    private LocalDateTime   createdOn;
    /**
     * updatedOn, deletedOn, updatedBy, deletedBy and entityState are protected, so subclasses and
     * any class in this package can write them directly without going through the setters.
     */
    protected LocalDateTime updatedOn;
    /**
     * Kept separately from entityState and never reconciled with it, so a null deletedOn does not
     * by itself show the state of the position.
     */
    protected LocalDateTime deletedOn;
    private String          createdBy;
    protected String        updatedBy;
    protected String        deletedBy;
    /**
     * Enum reference stored as given; null is allowed and no default state is assigned.
     */
    protected EntityState   entityState;
    /**
     * A plain copied number; nothing in this class increments or compares it.
     */
    private Integer         rowVersion;

    /**
     * BigDecimal keeps its scale, so new BigDecimal("2.5") and new BigDecimal("2.50") are unequal
     * under equals but equal under compareTo; compare amounts with compareTo.
     */
    private BigDecimal amount;

    /**
     * factor1 to factor3 are independent inputs; any of them may be null and none defaults to one.
     */
    private BigDecimal factor1;
    private BigDecimal factor2;
    private BigDecimal factor3;
    /**
     * Stored, not calculated: setting a factor leaves product untouched, so it matches the factors
     * only if whoever fills the object writes both.
     */
    private BigDecimal product;

    private String                         remarks;
    /**
     * The three sequence numbers sit side by side and are never derived from one another. Each is
     * boxed and may be null, which unboxing or natural-order sorting rejects with a
     * NullPointerException.
     */
    private Integer                        sequenceNumberInvoice;
    private Integer                        sequenceNumberMeasurementStandard;
    private Integer                        sequenceNumberMeasurementTransposed;
    /**
     * Enum reference; null when it has not been set.
     */
    private EPositionType                  positionType;
    /**
     * Kept as a bare id rather than an object, so it says nothing about whether the matching
     * quotation position exists.
     */
    private Long                           quotationPositionId;
    /**
     * positionNumber is text while subPositionNumber is a number, so a natural sort on
     * positionNumber is lexicographic: "10" comes before "9".
     */
    private String                         positionNumber;
    private Integer                        subPositionNumber;
    /**
     * The full and reduced surrogate numbers are two independent strings; the reduced one is not
     * derived from the full one here.
     */
    private String                         surrogatePositionNumber;
    private String                         surrogatePositionNumberReduced;
    /**
     * The four grouping levels are unlinked strings, so a null at one level does not clear or
     * affect the deeper levels.
     */
    private String                         groupingElementLevel1;
    private String                         groupingElementLevel2;
    private String                         groupingElementLevel3;
    private String                         groupingElementLevel4;
    /**
     * Free text with no fixed set of values and no check.
     */
    private String                         unit;
    /**
     * Both texts are stored as given, without trimming or a length limit.
     */
    private String                         shortText;
    private String                         longText;
    /**
     * Throughout the money fields, per-unit and aggregated values are stored separately; no setter
     * recomputes an aggregate from its per-unit partner and the amount.
     */
    private BigDecimal                     internalSquadWagePerUnit;
    private BigDecimal                     internalSquadWageAggregated;
    /**
     * Unlike flagCancel and flagFlatRate this is a String, not a Boolean, so it can hold any text
     * and must be tested by its content rather than as a truth value.
     */
    private String                         flagAlternativePosition;
    /**
     * Boxed Boolean with three states. Using it directly in an if unboxes it and throws
     * NullPointerException when unset; Boolean.TRUE.equals(flagCancel) returns false for null
     * instead.
     */
    private Boolean                        flagCancel;
    /**
     * Has the same three-state behaviour as flagCancel.
     */
    private Boolean                        flagFlatRate;
    /**
     * wagePerUnit, materialFactor and wageFactor are stored as given; null, zero and negative
     * values are all accepted.
     */
    private BigDecimal                     wagePerUnit;
    private BigDecimal                     materialFactor;
    private BigDecimal                     wageFactor;
    /**
     * The wholesale prices with and without discount and the discount itself are three independent
     * values; nothing checks that they agree with each other.
     */
    private BigDecimal                     materialWholesalePriceExcludingDiscountPerItem;
    private BigDecimal                     materialWholesalePriceIncludingDiscountPerItem;
    private BigDecimal                     materialWholesalePriceDiscount;
    /**
     * Not derived here from the wholesale prices or from materialFactor.
     */
    private BigDecimal                     materialSellingPricePerUnit;
    /**
     * Has no link in this class to factor1 to factor3 or to product; it is set and read on its
     * own.
     */
    private BigDecimal                     factorAggregated;
    private BigDecimal                     materialWholesalePriceExcludingDiscountAggregated;
    private BigDecimal                     materialWholesalePriceIncludingDiscountAggregated;
    private BigDecimal                     materialSellingPriceAggregated;
    private BigDecimal                     companyWagePerItem;
    private BigDecimal                     companyWageAggregated;
    /**
     * companyWageAggregatedDiscount and priceAggregatedDiscount are separate fields; no method
     * applies them to companyWageAggregated or priceAggregated.
     */
    private BigDecimal                     companyWageAggregatedDiscount;
    private BigDecimal                     priceAggregatedDiscount;
    /**
     * pricePerUnit and priceAggregated are set independently, so a position can hold a total that
     * differs from pricePerUnit times amount.
     */
    private BigDecimal                     pricePerUnit;
    private BigDecimal                     priceAggregated;

    //<editor-fold defaultstate="collapsed" desc="generated getter">
    public Long getId() {
        return this.id;
    }

    public LocalDateTime getCreatedOn() {
        // LocalDateTime and BigDecimal are immutable, so handing out the stored reference does not
        // let a caller change this object's values.
        return this.createdOn;
    }

    public LocalDateTime getUpdatedOn() {
        return this.updatedOn;
    }

    public LocalDateTime getDeletedOn() {
        return this.deletedOn;
    }

    public String getCreatedBy() {
        return this.createdBy;
    }

    public String getUpdatedBy() {
        return this.updatedBy;
    }

    public String getDeletedBy() {
        return this.deletedBy;
    }

    public EntityState getEntityState() {
        return this.entityState;
    }

    public Integer getRowVersion() {
        return this.rowVersion;
    }

    public BigDecimal getAmount() {
        return this.amount;
    }

    public BigDecimal getFactor1() {
        return this.factor1;
    }

    public BigDecimal getFactor2() {
        return this.factor2;
    }

    public BigDecimal getFactor3() {
        return this.factor3;
    }

    public BigDecimal getProduct() {
        return this.product;
    }

    public String getRemarks() {
        return this.remarks;
    }

    public Integer getSequenceNumberInvoice() {
        return this.sequenceNumberInvoice;
    }

    public Integer getSequenceNumberMeasurementStandard() {
        return this.sequenceNumberMeasurementStandard;
    }

    public Integer getSequenceNumberMeasurementTransposed() {
        return this.sequenceNumberMeasurementTransposed;
    }

    public EPositionType getPositionType() {
        return this.positionType;
    }

    public Long getQuotationPositionId() {
        return this.quotationPositionId;
    }

    public String getPositionNumber() {
        return this.positionNumber;
    }

    public Integer getSubPositionNumber() {
        return this.subPositionNumber;
    }

    public String getSurrogatePositionNumber() {
        return this.surrogatePositionNumber;
    }

    public String getSurrogatePositionNumberReduced() {
        return this.surrogatePositionNumberReduced;
    }

    public String getGroupingElementLevel1() {
        return this.groupingElementLevel1;
    }

    public String getGroupingElementLevel2() {
        return this.groupingElementLevel2;
    }

    public String getGroupingElementLevel3() {
        return this.groupingElementLevel3;
    }

    public String getGroupingElementLevel4() {
        return this.groupingElementLevel4;
    }

    public String getUnit() {
        return this.unit;
    }

    public String getShortText() {
        return this.shortText;
    }

    public String getLongText() {
        return this.longText;
    }

    public BigDecimal getInternalSquadWagePerUnit() {
        return this.internalSquadWagePerUnit;
    }

    public BigDecimal getInternalSquadWageAggregated() {
        return this.internalSquadWageAggregated;
    }

    public String getFlagAlternativePosition() {
        return this.flagAlternativePosition;
    }

    /**
     * Named get rather than is because the type is the Boolean wrapper; JavaBeans introspection
     * recognizes the is prefix only for a primitive boolean.
     */
    public Boolean getFlagCancel() {
        return this.flagCancel;
    }

    public Boolean getFlagFlatRate() {
        return this.flagFlatRate;
    }

    public BigDecimal getWagePerUnit() {
        return this.wagePerUnit;
    }

    public BigDecimal getMaterialFactor() {
        return this.materialFactor;
    }

    public BigDecimal getWageFactor() {
        return this.wageFactor;
    }

    public BigDecimal getMaterialWholesalePriceExcludingDiscountPerItem() {
        return this.materialWholesalePriceExcludingDiscountPerItem;
    }

    public BigDecimal getMaterialWholesalePriceIncludingDiscountPerItem() {
        return this.materialWholesalePriceIncludingDiscountPerItem;
    }

    public BigDecimal getMaterialWholesalePriceDiscount() {
        return this.materialWholesalePriceDiscount;
    }

    public BigDecimal getMaterialSellingPricePerUnit() {
        return this.materialSellingPricePerUnit;
    }

    public BigDecimal getFactorAggregated() {
        return this.factorAggregated;
    }

    public BigDecimal getMaterialWholesalePriceExcludingDiscountAggregated() {
        return this.materialWholesalePriceExcludingDiscountAggregated;
    }

    public BigDecimal getMaterialWholesalePriceIncludingDiscountAggregated() {
        return this.materialWholesalePriceIncludingDiscountAggregated;
    }

    public BigDecimal getMaterialSellingPriceAggregated() {
        return this.materialSellingPriceAggregated;
    }

    public BigDecimal getCompanyWagePerItem() {
        return this.companyWagePerItem;
    }

    public BigDecimal getCompanyWageAggregated() {
        return this.companyWageAggregated;
    }

    public BigDecimal getCompanyWageAggregatedDiscount() {
        return this.companyWageAggregatedDiscount;
    }

    public BigDecimal getPriceAggregatedDiscount() {
        return this.priceAggregatedDiscount;
    }


    public BigDecimal getPricePerUnit() {
        return this.pricePerUnit;
    }

    public BigDecimal getPriceAggregated() {
        return this.priceAggregated;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="generated setter">

    public void setId(final Long id) {
        // Replaces the id without any check, so two instances can carry the same id and still be
        // unequal under equals.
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

    /**
     * Accepts any scale and sign and applies no rounding, so the value keeps the precision it was
     * passed with.
     */
    public void setAmount(final BigDecimal amount) {
        this.amount = amount;
    }

    public void setFactor1(final BigDecimal factor1) {
        this.factor1 = factor1;
    }

    public void setFactor2(final BigDecimal factor2) {
        this.factor2 = factor2;
    }

    public void setFactor3(final BigDecimal factor3) {
        this.factor3 = factor3;
    }

    public void setProduct(final BigDecimal product) {
        this.product = product;
    }

    public void setRemarks(final String remarks) {
        this.remarks = remarks;
    }

    public void setSequenceNumberInvoice(final Integer sequenceNumberInvoice) {
        this.sequenceNumberInvoice = sequenceNumberInvoice;
    }

    public void setSequenceNumberMeasurementStandard(final Integer sequenceNumberMeasurementStandard) {
        this.sequenceNumberMeasurementStandard = sequenceNumberMeasurementStandard;
    }

    public void setSequenceNumberMeasurementTransposed(final Integer sequenceNumberMeasurementTransposed) {
        this.sequenceNumberMeasurementTransposed = sequenceNumberMeasurementTransposed;
    }

    public void setPositionType(final EPositionType positionType) {
        this.positionType = positionType;
    }

    public void setQuotationPositionId(final Long quotationPositionId) {
        this.quotationPositionId = quotationPositionId;
    }

    public void setPositionNumber(final String positionNumber) {
        this.positionNumber = positionNumber;
    }

    public void setSubPositionNumber(final Integer subPositionNumber) {
        this.subPositionNumber = subPositionNumber;
    }

    public void setSurrogatePositionNumber(final String surrogatePositionNumber) {
        this.surrogatePositionNumber = surrogatePositionNumber;
    }

    public void setSurrogatePositionNumberReduced(final String surrogatePositionNumberReduced) {
        this.surrogatePositionNumberReduced = surrogatePositionNumberReduced;
    }

    public void setGroupingElementLevel1(final String groupingElementLevel1) {
        this.groupingElementLevel1 = groupingElementLevel1;
    }

    public void setGroupingElementLevel2(final String groupingElementLevel2) {
        this.groupingElementLevel2 = groupingElementLevel2;
    }

    public void setGroupingElementLevel3(final String groupingElementLevel3) {
        this.groupingElementLevel3 = groupingElementLevel3;
    }

    public void setGroupingElementLevel4(final String groupingElementLevel4) {
        this.groupingElementLevel4 = groupingElementLevel4;
    }

    public void setUnit(final String unit) {
        this.unit = unit;
    }

    public void setShortText(final String shortText) {
        this.shortText = shortText;
    }

    public void setLongText(final String longText) {
        this.longText = longText;
    }

    public void setInternalSquadWagePerUnit(final BigDecimal internalSquadWagePerUnit) {
        this.internalSquadWagePerUnit = internalSquadWagePerUnit;
    }

    public void setInternalSquadWageAggregated(final BigDecimal internalSquadWageAggregated) {
        this.internalSquadWageAggregated = internalSquadWageAggregated;
    }

    public void setFlagAlternativePosition(final String flagAlternativePosition) {
        this.flagAlternativePosition = flagAlternativePosition;
    }

    /**
     * Accepts null, which puts the flag back in its unset third state.
     */
    public void setFlagCancel(final Boolean flagCancel) {
        this.flagCancel = flagCancel;
    }

    public void setFlagFlatRate(final Boolean flagFlatRate) {
        this.flagFlatRate = flagFlatRate;
    }

    public void setWagePerUnit(final BigDecimal wagePerUnit) {
        this.wagePerUnit = wagePerUnit;
    }

    public void setMaterialFactor(final BigDecimal materialFactor) {
        this.materialFactor = materialFactor;
    }

    public void setWageFactor(final BigDecimal wageFactor) {
        this.wageFactor = wageFactor;
    }

    public void setMaterialWholesalePriceExcludingDiscountPerItem(final BigDecimal materialWholesalePriceExcludingDiscountPerItem) {
        this.materialWholesalePriceExcludingDiscountPerItem = materialWholesalePriceExcludingDiscountPerItem;
    }

    public void setMaterialWholesalePriceIncludingDiscountPerItem(final BigDecimal materialWholesalePriceIncludingDiscountPerItem) {
        this.materialWholesalePriceIncludingDiscountPerItem = materialWholesalePriceIncludingDiscountPerItem;
    }

    public void setMaterialWholesalePriceDiscount(final BigDecimal materialWholesalePriceDiscount) {
        this.materialWholesalePriceDiscount = materialWholesalePriceDiscount;
    }

    public void setMaterialSellingPricePerUnit(final BigDecimal materialSellingPricePerUnit) {
        this.materialSellingPricePerUnit = materialSellingPricePerUnit;
    }

    public void setFactorAggregated(final BigDecimal factorAggregated) {
        this.factorAggregated = factorAggregated;
    }

    public void setMaterialWholesalePriceExcludingDiscountAggregated(final BigDecimal materialWholesalePriceExcludingDiscountAggregated) {
        this.materialWholesalePriceExcludingDiscountAggregated = materialWholesalePriceExcludingDiscountAggregated;
    }

    public void setMaterialWholesalePriceIncludingDiscountAggregated(final BigDecimal materialWholesalePriceIncludingDiscountAggregated) {
        this.materialWholesalePriceIncludingDiscountAggregated = materialWholesalePriceIncludingDiscountAggregated;
    }

    public void setMaterialSellingPriceAggregated(final BigDecimal materialSellingPriceAggregated) {
        this.materialSellingPriceAggregated = materialSellingPriceAggregated;
    }

    public void setCompanyWagePerItem(final BigDecimal companyWagePerItem) {
        this.companyWagePerItem = companyWagePerItem;
    }

    public void setCompanyWageAggregated(final BigDecimal companyWageAggregated) {
        this.companyWageAggregated = companyWageAggregated;
    }

    public void setCompanyWageAggregatedDiscount(final BigDecimal companyWageAggregatedDiscount) {
        this.companyWageAggregatedDiscount = companyWageAggregatedDiscount;
    }

    public void setPriceAggregatedDiscount(final BigDecimal priceAggregatedDiscount) {
        this.priceAggregatedDiscount = priceAggregatedDiscount;
    }


    public void setPricePerUnit(final BigDecimal pricePerUnit) {
        this.pricePerUnit = pricePerUnit;
    }

    public void setPriceAggregated(final BigDecimal priceAggregated) {
        this.priceAggregated = priceAggregated;
    }
    //</editor-fold>
}
