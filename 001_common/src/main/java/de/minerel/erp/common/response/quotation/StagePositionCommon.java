/*
 * Holds one quotation stage position as a mutable data object: identifiers, grouping keys, texts,
 * quantity, per-unit wages and prices, their aggregated totals, type and formatting flags, and a
 * nested list of child positions. Data moves in and out only through plain getters and setters, so
 * no method derives, checks or links any field. Constraints come from two sources: Jakarta Bean
 * Validation annotations, which take effect only when a validator runs on the object, and OpenAPI
 * @Schema metadata, which documents required mode, ranges and allowed values without enforcing
 * them. Positions form a tree through children and parentPositionId, and each of the two is set on
 * its own.
 */
package de.minerel.erp.common.response.quotation;

import de.minerel.erp.common.response.EntityBaseCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Digits;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.math.BigDecimal;
import java.util.List;

import javax.annotation.Nullable;

/**
 * No constructor is declared, so the default no-argument one yields an instance with every
 * reference field null and hasBidderComplement false; callers fill it through setters. The schema
 * composes it with EntityBaseCommon via allOf, matching the inheritance.
 */
@SuppressWarnings("SpellCheckingInspection")
@Schema(allOf = EntityBaseCommon.class, description = "All details about the Stage Position.")
public class StagePositionCommon extends EntityBaseCommon {

    /**
     * READ_ONLY only tells the API schema that the value appears in responses; the public setter
     * still lets any code assign it, so the flag does not block binding.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The database generated (parent) Quotation Id")
    private Long stageId;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The QNumber of the Stage")
    private String qentityNumber;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The Alias of the Stage")
    private String alias;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Numeric 'Key' for an Addendum (Several Offers with the same Offer Number)")
    private Long addendumNumber;

    /**
     * Integer wrapper, so null means no sort number and is distinct from 0; no constraint limits
     * its range.
     */
    @Schema(description = "Sequential Number (QFM internal Sorting)")
    private Integer sequentialNumber;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Grouping Element Level 1")
    @Size(max = 9)
    private String groupingElementLevel1;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Grouping Element Level 2")
    @Size(max = 9)
    private String groupingElementLevel2;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Grouping Element Level 3")
    @Size(max = 9)
    private String groupingElementLevel3;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Grouping Element Level 4")
    @Size(max = 9)
    private String groupingElementLevel4;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            description = "The Quotation Position Number")
    @Size(max = 20)
    @NotBlank
    private String positionNumber;

    /**
     * Nullable Integer; a null value carries no sub-position number.
     */
    @Schema(description = "Sub Position Number - the parent position is an aggregation of sub-positions")
    private Integer subPositionNumber;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            description = "Surrogate Position Number - Unique Constraint Position Number combining all Criteria for a Position")
    @Size(max = 75)
    private String surrogatePositionNumber;

    /**
     * Shares the 75-character cap of surrogatePositionNumber but, unlike it, must also be
     * non-blank.
     */
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            description = "The Quotation Position Number for External APIs")
    @Size(max = 75)
    @NotBlank
    private String positionNumberExternal;

    /**
     * Stored as a plain String, so the allowableValues list is documentation only; the setter
     * accepts any text, including null.
     */
    @Schema(description = "Flag: Alternate Position - an alternative option for a position",
            allowableValues = "[NO (default),YES__INCLUDE_IN_CALCULATION,YES__EXCLUDE_FROM_CALCULATION]")
    private String alternativePositionType;

    /**
     * Must be non-blank and at most 500 characters when validated.
     */
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            example = "replace plug sockets",
            description = "Short Text")
    @Size(max = 500)
    @NotBlank
    private String shortText;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            example = "replace DIN A123 Plug Sockets, include VDE ...",
            description = "Long Text")
    @Size(max = 100_000)
    private String longText;

    /**
     * Primitive boolean, so it defaults to false and always has a value.
     */
    @NotNull
    private boolean hasBidderComplement;

    @Size(max = 4000)
    @NotBlank
    private String bidderComplement;

    /**
     * Same 4000-character and non-blank limits as bidderComplement; no setter copies between the
     * two, so they change independently.
     */
    @Size(max = 4000)
    @NotBlank
    private String bidderComplementOriginal;

    /**
     * Must be non-blank and at most 400 characters when validated.
     */
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            example = "replace plug sockets",
            description = "Short Text")
    @Size(max = 400)
    @NotBlank
    private String remarks;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            example = "12345.678",
            allowableValues = "range[0.000, 99999999.999]",
            description = "overall Amount defined in the Quotation / Contract")
    @Digits(integer = 11, fraction = 3)
    private BigDecimal orderedAmount;

    /**
     * Free text of at most 40 characters; no list of units is enforced.
     */
    @Schema(example = "kg, meter, m²",
            description = "per Unit Amount Unit (e.g. kg) ")
    @Size(max = 40)
    private String unit;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            example = "12345.67",
            allowableValues = "range[0.00, 99999999.99]",
            description = "per Unit Wage of a Squad (TBD)")
    @Digits(integer = 10, fraction = 2)
    private BigDecimal squadWagePerUnit;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            example = "12345.67",
            allowableValues = "range[-100.00, 99999999.99]",
            description = "the addition to squad wage in percent")
    @Digits(integer = 8, fraction = 10)
    private BigDecimal wagePercentage;

    /**
     * The schema ties this value to companyWageAggregated as orderedAmount times it; nothing in
     * this class does the multiplication.
     */
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            example = "12345.67",
            allowableValues = "range[0.00, 99999999.99]",
            description = "Wage for employee who is billed to customer")
    @Digits(integer = 10, fraction = 2)
    private BigDecimal companyWagePerUnit;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            example = "12345.67",
            allowableValues = "range[0.00, 99999999.99]",
            description = "per Unit Wage of a Squad (TBD)")
    @Digits(integer = 10, fraction = 2)
    private BigDecimal internalWagePerUnit;

    /**
     * Per-unit purchase price; together with orderedAmount it is documented as the source of
     * materialPurchasePriceAggregated, which must be set separately.
     */
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            example = "12345.67",
            allowableValues = "range[0.00, 99999999.99]",
            description = "Material Wholesale Price")
    @Digits(integer = 10, fraction = 2)
    private BigDecimal materialPurchasePricePerUnit;

    /**
     * Same digit rule as wagePercentage: up to 8 integer and 10 fraction digits, negatives
     * documented down to -100.00.
     */
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            example = "12345.67",
            allowableValues = "range[-100.00, 99999999.99]",
            description = "the addition material purchase price in percent")
    @Digits(integer = 8, fraction = 10)
    private BigDecimal materialPercentage;

    /**
     * Stored independently of materialPurchasePricePerUnit and materialPercentage; no setter
     * derives one from the others.
     */
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            example = "12345.67",
            allowableValues = "range[0.00, 99999999.99]",
            description = "Material Selling Price per Unit")
    @Digits(integer = 10, fraction = 2)
    private BigDecimal materialSellingPricePerUnit;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            example = "12345.67",
            allowableValues = "range[0.00, 99999999.99]",
            description = "External Service Price per Unit")
    @Digits(integer = 10, fraction = 2)
    private BigDecimal externalServicePurchasePricePerUnit;

    /**
     * Same digit rule as wagePercentage, applied to the external service addition.
     */
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            example = "12345.67",
            allowableValues = "range[-100.00, 99999999.99]",
            description = "the addition external service costs in percent")
    @Digits(integer = 8, fraction = 10)
    private BigDecimal externalServicePercentage;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            example = "12345.67",
            allowableValues = "range[0.00, 99999999.99]",
            description = "External Service Selling Price per Unit")
    @Digits(integer = 10, fraction = 2)
    private BigDecimal externalServiceSellingPricePerUnit;


    /**
     * Held as an independent value; changing the material or wage fields does not update it.
     */
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            example = "12345.67",
            allowableValues = "range[0.00, 99999999.99]",
            description = "Price including material costs and wages charged to the customer (without taxes, discounts)")
    @Digits(integer = 10, fraction = 2)
    private BigDecimal pricePerUnit;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            example = "12345.67",
            allowableValues = "range[0.00, 99999999.99]",
            description = "overall Squad Wage of a Squad")
    @Digits(integer = 10, fraction = 2)
    private BigDecimal squadWageAggregated;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            example = "12345.67",
            allowableValues = "range[0.00, 99999999.99]",
            description = "Overall Material Purchase Price (orderedAmount * materialPurchasePricePerUnit)")
    @Digits(integer = 10, fraction = 2)
    private BigDecimal materialPurchasePriceAggregated;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            example = "12345.67",
            allowableValues = "range[0.00, 99999999.99]",
            description = "Overall Material Selling Price (orderedAmount * materialSellingPricePerUnit)")
    @Digits(integer = 10, fraction = 2)
    private BigDecimal materialSellingPriceAggregated;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            example = "12345.67",
            allowableValues = "range[0.00, 99999999.99]",
            description = "Overall Internal Wage (orderedAmount * internalWagePerUnit)")
    @Digits(integer = 10, fraction = 2)
    private BigDecimal internalWageAggregated;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            example = "12345.67",
            allowableValues = "range[0.00, 99999999.99]",
            description = "Overall Company Wage (orderedAmount * companyWagePerUnit)")
    @Digits(integer = 10, fraction = 2)
    private BigDecimal companyWageAggregated;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            example = "12345.67",
            allowableValues = "range[0.00, 99999999.99]",
            description = "Overall Company Wage (orderedAmount * pricePerUnit)")
    @Digits(integer = 10, fraction = 2)
    private BigDecimal priceAggregated;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            example = "12345.67",
            allowableValues = "range[0.00, 99999999.99]",
            description = "External Purchase Price Aggregated (orderedAmount * externalServicePurchasePricePerUnit)")
    @Digits(integer = 10, fraction = 2)
    private BigDecimal externalServicePurchasePriceAggregated;

    /**
     * Like externalServicePurchasePriceAggregated, but built from the per-unit selling price; both
     * must be kept up to date by the caller.
     */
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            example = "12345.67",
            allowableValues = "range[0.00, 99999999.99]",
            description = "External Selling Price Aggregated (orderedAmount * externalServiceSellingPricePerUnit")
    @Digits(integer = 10, fraction = 2)
    private BigDecimal externalServiceSellingPriceAggregated;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            example = "12345.67",
            allowableValues = "range[0.00, 99999999.99]",
            description = "Aggregated Percentage by which the sum of the material purchase price and the unit wage is multiplied to obtain the total price. \n" +
                    "It is calculated by dividing the sum of the material price and company wage by the sum of the material purchase price with discount and unit wage.")
    @Digits(integer = 8, fraction = 10)
    private BigDecimal percentageAggregated;

    /**
     * A plain String, not an enum, so the listed values are documented but any text can be stored.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            allowableValues = {"STANDARD", "CHILD", "COMMENT", "CORRECTION", "DELETED"},
            description = "type of the position - how position need to be treated (e.g. commentary row)")
    private String positionType;

    /**
     * Like positionType, the sub-type is free text checked against nothing in this class.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            allowableValues = {"UNKNOWN", "JUMBO", "JUMBO_INTERNAL_TYPE_A", "JUMBO_INTERNAL_TYPE_B", "JUMBO_INTERNAL_TYPE_C"},
            description = "sub type of the jumbo position")
    private String jumboPositionType;

    /**
     * Boolean wrapper, so null is a third state distinct from false.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            allowableValues = {"true | false | null"},
            description = "Flag to indicated whether this is a Fee position")
    private Boolean flagFeePosition;

    @Schema(allowableValues = {"long value encoded bitmask"},
            description = "Long value e.g. 171 encoded Bitmask e.g. 0000010101011 where each bit describes the locking state of an attribute")
    @Digits(integer = 19, fraction = 0)
    @NotNull
    private Long lockedCellsBitmask;


    @Schema(description = "If the Position is referenced/copied from another Stage, this id has to be set to the Original Position.id, null on manually edited/created Positions")
    @Nullable
    private Long referencePositionId;

    /**
     * Boolean wrapper: null, true and false are kept apart, and this class picks no default among
     * them.
     */
    @Schema(allowableValues = {"[true, false, null]"},
            description = "format a row bold)")
    private Boolean flagFormatBold;

    @Schema(allowableValues = {"[true, false, null]"},
            description = "format a row color (default red)")
    private Boolean flagFormatColor;

    /**
     * No pattern or length constraint, so any string is accepted as the color code.
     */
    @Schema(allowableValues = "color code in HEX",
            description = "if 'flagFormatColor' is true, apply a custom color, if set")
    private String formatColorCodeHex;


    /**
     * Set independently of the children list; adding a child elsewhere does not fill in this id.
     */
    @Schema(description = "If the Position is a child of a position, it parentId is set")
    @Nullable
    private Long parentPositionId;

    /**
     * Same type as the enclosing class, so positions nest to any depth; null and an empty list are
     * both possible.
     */
    @Schema(description = "Children Positions of Position (type: JUMBO / children.type: INTERNAL")
    private List<StagePositionCommon> children;

    public Long getStageId() {
        return this.stageId;
    }

    public String getQentityNumber() {
        return this.qentityNumber;
    }

    public String getAlias() {
        return this.alias;
    }

    public Long getAddendumNumber() {
        return this.addendumNumber;
    }

    public Integer getSequentialNumber() {
        return this.sequentialNumber;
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

    public String getPositionNumber() {
        return this.positionNumber;
    }

    public Integer getSubPositionNumber() {
        return this.subPositionNumber;
    }

    public String getSurrogatePositionNumber() {
        return this.surrogatePositionNumber;
    }

    public String getPositionNumberExternal() {
        return this.positionNumberExternal;
    }

    public String getAlternativePositionType() {
        return this.alternativePositionType;
    }

    public String getShortText() {
        return this.shortText;
    }

    public String getLongText() {
        return this.longText;
    }

    /**
     * The "is" prefix is the JavaBeans form for a primitive boolean, so bean-based serializers
     * expose the property as hasBidderComplement.
     */
    public boolean isHasBidderComplement() {
        return this.hasBidderComplement;
    }

    public String getBidderComplement() {
        return this.bidderComplement;
    }

    public String getBidderComplementOriginal() {
        return this.bidderComplementOriginal;
    }

    public String getRemarks() {
        return this.remarks;
    }

    public BigDecimal getOrderedAmount() {
        return this.orderedAmount;
    }

    public String getUnit() {
        return this.unit;
    }

    public BigDecimal getSquadWagePerUnit() {
        return this.squadWagePerUnit;
    }

    public BigDecimal getWagePercentage() {
        return this.wagePercentage;
    }

    public BigDecimal getCompanyWagePerUnit() {
        return this.companyWagePerUnit;
    }

    public BigDecimal getInternalWagePerUnit() {
        return this.internalWagePerUnit;
    }

    public BigDecimal getMaterialPurchasePricePerUnit() {
        return this.materialPurchasePricePerUnit;
    }

    public BigDecimal getMaterialPercentage() {
        return this.materialPercentage;
    }

    public BigDecimal getMaterialSellingPricePerUnit() {
        return this.materialSellingPricePerUnit;
    }

    public BigDecimal getExternalServicePurchasePricePerUnit() {
        return this.externalServicePurchasePricePerUnit;
    }

    public BigDecimal getExternalServicePercentage() {
        return this.externalServicePercentage;
    }

    public BigDecimal getExternalServiceSellingPricePerUnit() {
        return this.externalServiceSellingPricePerUnit;
    }

    public BigDecimal getPricePerUnit() {
        return this.pricePerUnit;
    }

    public BigDecimal getSquadWageAggregated() {
        return this.squadWageAggregated;
    }

    public BigDecimal getMaterialPurchasePriceAggregated() {
        return this.materialPurchasePriceAggregated;
    }

    public BigDecimal getMaterialSellingPriceAggregated() {
        return this.materialSellingPriceAggregated;
    }

    public BigDecimal getInternalWageAggregated() {
        return this.internalWageAggregated;
    }

    public BigDecimal getCompanyWageAggregated() {
        return this.companyWageAggregated;
    }

    public BigDecimal getPriceAggregated() {
        return this.priceAggregated;
    }

    public BigDecimal getExternalServicePurchasePriceAggregated() {
        return this.externalServicePurchasePriceAggregated;
    }

    public BigDecimal getExternalServiceSellingPriceAggregated() {
        return this.externalServiceSellingPriceAggregated;
    }

    public BigDecimal getPercentageAggregated() {
        return this.percentageAggregated;
    }

    public String getPositionType() {
        return this.positionType;
    }

    public String getJumboPositionType() {
        return this.jumboPositionType;
    }

    /**
     * Uses "get" because the field is a Boolean wrapper; the result can be null.
     */
    public Boolean getFlagFeePosition() {
        return this.flagFeePosition;
    }

    /**
     * Returns the wrapper as stored; unboxing a null result to long throws NullPointerException.
     */
    public Long getLockedCellsBitmask() {
        return this.lockedCellsBitmask;
    }

    @Nullable
    public Long getReferencePositionId() {
        return this.referencePositionId;
    }

    public Boolean getFlagFormatBold() {
        return this.flagFormatBold;
    }

    public Boolean getFlagFormatColor() {
        return this.flagFormatColor;
    }

    public String getFormatColorCodeHex() {
        return this.formatColorCodeHex;
    }

    @Nullable
    public Long getParentPositionId() {
        return this.parentPositionId;
    }

    /**
     * Returns the stored list itself, not a copy, so changes through the result alter this
     * position's children.
     */
    public List<StagePositionCommon> getChildren() {
        return this.children;
    }

    /**
     * Like every setter here, it assigns without checking; constraints apply only when a validator
     * runs later.
     */
    public void setStageId(final Long stageId) {
        this.stageId = stageId;
    }

    public void setQentityNumber(final String qentityNumber) {
        this.qentityNumber = qentityNumber;
    }

    public void setAlias(final String alias) {
        this.alias = alias;
    }

    public void setAddendumNumber(final Long addendumNumber) {
        this.addendumNumber = addendumNumber;
    }

    public void setSequentialNumber(final Integer sequentialNumber) {
        this.sequentialNumber = sequentialNumber;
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

    public void setPositionNumber(final String positionNumber) {
        this.positionNumber = positionNumber;
    }

    public void setSubPositionNumber(final Integer subPositionNumber) {
        this.subPositionNumber = subPositionNumber;
    }

    public void setSurrogatePositionNumber(final String surrogatePositionNumber) {
        this.surrogatePositionNumber = surrogatePositionNumber;
    }

    public void setPositionNumberExternal(final String positionNumberExternal) {
        this.positionNumberExternal = positionNumberExternal;
    }

    public void setAlternativePositionType(final String alternativePositionType) {
        this.alternativePositionType = alternativePositionType;
    }

    public void setShortText(final String shortText) {
        this.shortText = shortText;
    }

    public void setLongText(final String longText) {
        this.longText = longText;
    }

    public void setHasBidderComplement(final boolean hasBidderComplement) {
        this.hasBidderComplement = hasBidderComplement;
    }

    public void setBidderComplement(final String bidderComplement) {
        this.bidderComplement = bidderComplement;
    }

    public void setBidderComplementOriginal(final String bidderComplementOriginal) {
        this.bidderComplementOriginal = bidderComplementOriginal;
    }

    public void setRemarks(final String remarks) {
        this.remarks = remarks;
    }

    /**
     * Does not refresh any aggregated total that the schema derives from the ordered amount.
     */
    public void setOrderedAmount(final BigDecimal orderedAmount) {
        this.orderedAmount = orderedAmount;
    }

    public void setUnit(final String unit) {
        this.unit = unit;
    }

    public void setSquadWagePerUnit(final BigDecimal squadWagePerUnit) {
        this.squadWagePerUnit = squadWagePerUnit;
    }

    public void setWagePercentage(final BigDecimal wagePercentage) {
        this.wagePercentage = wagePercentage;
    }

    public void setCompanyWagePerUnit(final BigDecimal companyWagePerUnit) {
        this.companyWagePerUnit = companyWagePerUnit;
    }

    public void setInternalWagePerUnit(final BigDecimal internalWagePerUnit) {
        this.internalWagePerUnit = internalWagePerUnit;
    }

    public void setMaterialPurchasePricePerUnit(final BigDecimal materialPurchasePricePerUnit) {
        this.materialPurchasePricePerUnit = materialPurchasePricePerUnit;
    }

    public void setMaterialPercentage(final BigDecimal materialPercentage) {
        this.materialPercentage = materialPercentage;
    }

    public void setMaterialSellingPricePerUnit(final BigDecimal materialSellingPricePerUnit) {
        this.materialSellingPricePerUnit = materialSellingPricePerUnit;
    }

    public void setExternalServicePurchasePricePerUnit(final BigDecimal externalServicePurchasePricePerUnit) {
        this.externalServicePurchasePricePerUnit = externalServicePurchasePricePerUnit;
    }

    public void setExternalServicePercentage(final BigDecimal externalServicePercentage) {
        this.externalServicePercentage = externalServicePercentage;
    }

    public void setExternalServiceSellingPricePerUnit(final BigDecimal externalServiceSellingPricePerUnit) {
        this.externalServiceSellingPricePerUnit = externalServiceSellingPricePerUnit;
    }

    /**
     * priceAggregated keeps its old value; it has to be set again to follow a new unit price.
     */
    public void setPricePerUnit(final BigDecimal pricePerUnit) {
        this.pricePerUnit = pricePerUnit;
    }

    public void setSquadWageAggregated(final BigDecimal squadWageAggregated) {
        this.squadWageAggregated = squadWageAggregated;
    }

    public void setMaterialPurchasePriceAggregated(final BigDecimal materialPurchasePriceAggregated) {
        this.materialPurchasePriceAggregated = materialPurchasePriceAggregated;
    }

    public void setMaterialSellingPriceAggregated(final BigDecimal materialSellingPriceAggregated) {
        this.materialSellingPriceAggregated = materialSellingPriceAggregated;
    }

    public void setInternalWageAggregated(final BigDecimal internalWageAggregated) {
        this.internalWageAggregated = internalWageAggregated;
    }

    public void setCompanyWageAggregated(final BigDecimal companyWageAggregated) {
        this.companyWageAggregated = companyWageAggregated;
    }

    public void setPriceAggregated(final BigDecimal priceAggregated) {
        this.priceAggregated = priceAggregated;
    }

    public void setExternalServicePurchasePriceAggregated(final BigDecimal externalServicePurchasePriceAggregated) {
        this.externalServicePurchasePriceAggregated = externalServicePurchasePriceAggregated;
    }

    public void setExternalServiceSellingPriceAggregated(final BigDecimal externalServiceSellingPriceAggregated) {
        this.externalServiceSellingPriceAggregated = externalServiceSellingPriceAggregated;
    }

    public void setPercentageAggregated(final BigDecimal percentageAggregated) {
        this.percentageAggregated = percentageAggregated;
    }

    public void setPositionType(final String positionType) {
        this.positionType = positionType;
    }

    public void setJumboPositionType(final String jumboPositionType) {
        this.jumboPositionType = jumboPositionType;
    }

    public void setFlagFeePosition(final Boolean flagFeePosition) {
        this.flagFeePosition = flagFeePosition;
    }

    /**
     * Replaces the whole mask; to lock one more attribute, read it, OR in the bit and set it back,
     * e.g. 171 | 4 = 175 sets bit 2.
     */
    public void setLockedCellsBitmask(final Long lockedCellsBitmask) {
        this.lockedCellsBitmask = lockedCellsBitmask;
    }

    public void setReferencePositionId(@Nullable final Long referencePositionId) {
        this.referencePositionId = referencePositionId;
    }

    public void setFlagFormatBold(final Boolean flagFormatBold) {
        this.flagFormatBold = flagFormatBold;
    }

    public void setFlagFormatColor(final Boolean flagFormatColor) {
        this.flagFormatColor = flagFormatColor;
    }

    public void setFormatColorCodeHex(final String formatColorCodeHex) {
        this.formatColorCodeHex = formatColorCodeHex;
    }

    public void setParentPositionId(@Nullable final Long parentPositionId) {
        this.parentPositionId = parentPositionId;
    }

    /**
     * Stores the given list reference without copying and without setting parentPositionId on the
     * children.
     */
    public void setChildren(final List<StagePositionCommon> children) {
        this.children = children;
    }
}
