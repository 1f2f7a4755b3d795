/*
 * Holds the data of one position within a quotation as a plain mutable bean: identifiers and
 * numbering, grouping levels, texts, amounts and units, and per-unit and aggregated price, wage
 * and percentage figures. It performs no calculation; every getter returns its field and every
 * setter overwrites it, so callers may fill it in any order. Swagger annotations describe each
 * property for the generated OpenAPI schema. The Jakarta constraints (@Size, @Digits, @NotBlank)
 * take effect only when a Bean Validation validator checks an instance. Reference-typed fields
 * stay null until set.
 */
package de.minerel.erp.common.response.quotation;

import de.minerel.erp.common.response.EntityBaseCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Digits;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import java.math.BigDecimal;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * allOf in the schema folds the EntityBaseCommon properties into this model's description,
 * matching the Java inheritance; the suppressed warnings cover the absent toString and direct
 * field access on other instances.
 */
@Schema(allOf = EntityBaseCommon.class, description = "All details about the Quotation Position.")
@SuppressWarnings({"ClassHasNoToStringMethod", "AccessingNonPublicFieldOfAnotherObject"})
public class QuotationPositionCommon extends EntityBaseCommon
{

    // READ_ONLY marks the property readOnly in the generated schema, documenting that clients
    // receive it rather than supply it; it is schema metadata only, and the plain setter below
    // still accepts any value.
    @Schema(
            accessMode = Schema.AccessMode.READ_ONLY,
            description = "The database generated (parent) Quotation Id"
    )
    private Long quotationId;

    // @Size(min = 0, max = 50) only caps the length: min 0 admits the empty string, and null also
    // passes @Size, so an absent reference validates.
    @Schema(
            accessMode = Schema.AccessMode.READ_ONLY,
            description = "Northwind Quotation Position Reference Id"
    )
    @Size(min = 0, max = 50)
    private String referenceId;

    // Stored as text although described as numeric, so leading zeros are kept; @Size(max = 12)
    // lets "000000012345" pass while any thirteen-character value fails.
    @Schema(
            accessMode = Schema.AccessMode.READ_ONLY,
            description = "Unique Numeric Key for the Quotation"
    )
    @Size(max = 12)
    private String quotationNumber;

    // Long wrapper, so an unset addendum stays null instead of defaulting to 0.
    @Schema(
            accessMode = Schema.AccessMode.READ_ONLY,
            description = "Numeric 'Key' for an Addendum (Several Offers with the same Offer Number)"
    )
    private Long addendumNumber;

    // REQUIRED only lists the property as required in the schema; the runtime check comes from
    // @NotBlank, which rejects null, "" and whitespace-only values such as "  ", while @Size(max =
    // 20) rejects anything over twenty characters.
    @Schema(
            requiredMode = Schema.RequiredMode.REQUIRED,
            description = "The Quotation Position Number"
    )
    @Size(max = 20)
    @NotBlank
    private String positionNumber;

    // Integer wrapper, so a position without a sub-position number can stay null rather than read
    // as 0.
    @Schema(
            description = "Sub Position Number - the parent position is an aggregation of sub-positions"
    )
    private Integer subPositionNumber;

    // Capped at 75 characters; per its schema text it combines the position criteria into one
    // unique value, which this class stores but never builds.
    @Schema(
            accessMode = Schema.AccessMode.READ_ONLY,
            description = "Surrogate Position Number - Unique Constraint Position Number combining all Criteria for a Position"
    )
    @Size(max = 75)
    private String surrogatePositionNumber;

    // Typed as String rather than Boolean, so no constraint limits it to a yes/no value;
    // alternativePositionType below carries the documented choice.
    @Schema(
            description = "Flag: Alternate Position - an alternative option for a position"
    )
    private String flagAlternativePosition;

    // The values listed in allowableValues are schema documentation only; the field is an
    // unconstrained String, so validation accepts any text here.
    @Schema(
            description = "Alternate Position Type - an alternative option for a position",
            allowableValues = {"[NO (default),YES__INCLUDE_IN_CALCULATION,YES__EXCLUDE_FROM_CALCULATION]"}
    )
    private String alternativePositionType;

    // Each grouping level is capped at nine characters, e.g. "123456789" passes and a
    // ten-character code fails; REQUIRED appears only in the schema, and without @NotNull or
    // @NotBlank validation still accepts null.
    @Schema(
            requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Grouping Element Level 1"
    )
    @Size(max = 9)
    private String groupingElementLevel1;

    // Same nine-character cap as level 1, and likewise null passes validation despite REQUIRED.
    @Schema(
            requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Grouping Element Level 2"
    )
    @Size(max = 9)
    private String groupingElementLevel2;

    // Same nine-character cap as the other levels; the four levels are stored independently, with
    // no check that a deeper level is set only when a higher one is.
    @Schema(
            requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Grouping Element Level 3"
    )
    @Size(max = 9)
    private String groupingElementLevel3;

    // Last of the four grouping levels, with the same nine-character cap and null behaviour.
    @Schema(
            requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Grouping Element Level 4"
    )
    @Size(max = 9)
    private String groupingElementLevel4;

    // Integer wrapper used for sorting; since it may be null, any sort over it has to decide where
    // null values go.
    @Schema(
            description = "Sequential Number (Northwind internal Sorting)"
    )
    private Integer sequentialNumber;

    // Boxed Boolean, so besides true and false it may be null; writing if (getFlagFlatRate())
    // would then throw a NullPointerException on unboxing.
    @Schema(
            requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Flag: Flat/Fix Rate instead of CompanyWage + MaterialPrice"
    )
    private Boolean flagFlatRate;

    // @NotBlank plus @Size(max = 500): "replace plug sockets" passes, while "", "   " or a
    // 501-character text fails.
    @Schema(
            requiredMode = Schema.RequiredMode.REQUIRED,
            example = "replace plug sockets",
            description = "Short Text"
    )
    @Size(max = 500)
    @NotBlank
    private String shortText;

    // Capped at 100000 characters but, unlike shortText, it has no @NotBlank, so null or empty
    // text passes validation.
    @Schema(
            requiredMode = Schema.RequiredMode.REQUIRED,
            example = "replace DIN A123 Plug Sockets, include VDE ...",
            description = "Long Text"
    )
    @Size(max = 100000)
    private String longText;

    // Primitive boolean, so it defaults to false and can never be null; its accessor uses the
    // is-prefix, which yields the bean property name hasBidderComplement.
    @Schema(
            requiredMode = Schema.RequiredMode.REQUIRED,
            example = "whether the bidder has to provide information"
    )
    private boolean hasBidderComplement;

    // Up to 4000 characters; nothing here links it to hasBidderComplement, so each can be set
    // without the other.
    @Schema(
            requiredMode = Schema.RequiredMode.REQUIRED,
            example = "the bidder provided information (usually only available, when hasBidderComplement == true)"
    )
    @Size(max = 4000)
    private String bidderComplement;

    // @Digits(integer = 11, fraction = 3) counts digits: 12345.678 passes, 12345.6789 fails on the
    // fourth decimal, and null passes because Bean Validation treats null as valid for @Digits.
    @Schema(
            requiredMode = Schema.RequiredMode.REQUIRED,
            example = "12345.678",
            allowableValues = {"range[0.000, 99999999.999]"},
            description = "overall Amount defined in the Quotation / Contract"
    )
    @Digits(integer = 11, fraction = 3)
    private BigDecimal orderedAmount;

    // Two decimals allowed: 12.50 passes, 12.505 fails; the unit text lives in the separate unit
    // field, so this stays a bare number.
    @Schema( example = "12345.67",
            allowableValues = {"range[0.00, 9999999.99]"},
            description = "per Unit Amount (e.g. 1kg without Unit 'kg')")
    @Digits(integer = 9, fraction = 2)
    private BigDecimal unitAmount;

    // Free text up to 40 characters, counted as Java chars, so "m²" has length 2.
    @Schema( example = "kg, meter, m²",
            description = "per Unit Amount Unit (e.g. kg) ")
    @Size(max = 40)
    private String unit;

    // Code taken from the contract document, capped at 15 characters.
    @Schema(
            description = "Article Code from Contract Document"
    )
    @Size(max = 15)
    private String articleCode;

    // Name taken from the contract document, capped at 120 characters.
    @Schema(
            description = "Article Name from Contract Document"
    )
    @Size(max = 120)
    private String articleName;

    // Capped at five characters: "ABCDE" passes, "ABCDEF" fails.
    @Schema(
            description = "Supplier Code"
    )
    @Size(max = 5)
    private String supplierCode;

    // The schema names 0 as the default, but the Java field starts as null; it holds 0 only once a
    // caller sets it.
    @Schema( example = "12345.67",
            allowableValues = {"range[0.00, 99999999.99]"},
            description = "Wage per Unit; default: 0")
    @Digits(integer = 10, fraction = 2)
    private BigDecimal wagePerUnit;

    // Deprecated yet still readable and writable; it allows four decimals. Following its
    // description, a discounted purchase price of 80.00 times a factor of 1.25 gives a material
    // price of 100.00.
    @Schema(
            requiredMode = Schema.RequiredMode.REQUIRED,
            example = "12345.6789",
            allowableValues = {"range[0.0000, 999999.9999]"},
            description = "Factor that is multiplied by the material purchase price with discount (EKR) to obtain the material price.")
    @Digits(integer = 10, fraction = 4)
    @Deprecated
    private BigDecimal materialFactor;

    // Deprecated for removal on the field, while its accessors carry plain @Deprecated. Following
    // its description, a unit wage of 40.00 times 1.50 gives a company wage of 60.00.
    @Schema(
            requiredMode = Schema.RequiredMode.REQUIRED,
            example = "12345.67",
            allowableValues = {"range[0.00, 99999999.99]"},
            description = "Factor multiplied by the unit wage to obtain the company wage.")
    @Digits(integer = 10, fraction = 2)
    @Deprecated(forRemoval = true)
    private BigDecimal wageFactor;


    // Per-item wholesale price before discount; it is stored side by side with the discounted
    // price and the discount, and nothing here checks that the three agree.
    @Schema(
            requiredMode = Schema.RequiredMode.REQUIRED,
            example = "12345.67",
            allowableValues = {"range[0.00, 99999999.99]"},
            description = "Material Wholesale Price")
    @Digits(integer = 10, fraction = 2)
    private BigDecimal materialWholesalePriceExcludingDiscountPerItem;


    // Discounted per-item price, held independently of the undiscounted price and the discount;
    // changing either of those does not recompute it.
    @Schema(
            requiredMode = Schema.RequiredMode.REQUIRED,
            example = "12345.67",
            allowableValues = {"range[0.00, 99999999.99]"},
            description = "Material purchase price, reduced by the percentage rate")
    @Digits(integer = 10, fraction = 2)
    private BigDecimal materialWholesalePriceIncludingDiscountPerItem;


    // Uses the older required = false attribute instead of requiredMode, and allows four decimals,
    // e.g. 12.3456, unlike the two-decimal prices around it.
    @Schema(
            required = false,
            example = "12345.6789",
            allowableValues = {"range[0.00, 999999.9999]"},
            description = "Discount on the Wholesale Price; default: 0")
    @Digits(integer = 10, fraction = 4)
    private BigDecimal materialWholesalePriceDiscount;

    // Aggregate counterpart of the per-item price; per its description, an ordered amount of 3
    // times 12.50 gives 37.50, and callers supply this result.
    @Schema(
            requiredMode = Schema.RequiredMode.REQUIRED,
            example = "12345.67",
            allowableValues = {"range[0.00, 99999999.99]"},
            description = "Overall Material Wholesale Price (Amount * Wholesaleprice)")
    @Digits(integer = 10, fraction = 2)
    private BigDecimal materialWholesalePriceExcludingDiscountAggregated;

    // Aggregated discounted value with two decimals; like every aggregate in this class it is
    // filled by callers and never derived here.
    @Schema(
            requiredMode = Schema.RequiredMode.REQUIRED,
            example = "12345.67",
            allowableValues = {"range[0.00, 99999999.99]"},
            description = "Overall Material Wholesale Price Discount (Avg Wholesalepricediscount)")
    @Digits(integer = 10, fraction = 2)
    private BigDecimal materialWholesalePriceIncludingDiscountAggregated;

    // Per-unit material selling price; with companyWagePerItem it forms the numerator of the ratio
    // that overallFactor's description defines.
    @Schema(
            requiredMode = Schema.RequiredMode.REQUIRED,
            example = "12345.67",
            allowableValues = {"range[0.00, 99999999.99]"},
            description = "Price for material that is invoiced to the customer.")
    @Digits(integer = 10, fraction = 2)
    private BigDecimal materialSellingPricePerUnit;


    // Per-item wage billed to the customer; per the wageFactor description it corresponds to the
    // unit wage multiplied by that factor.
    @Schema(
            requiredMode = Schema.RequiredMode.REQUIRED,
            example = "12345.67",
            allowableValues = {"range[0.00, 99999999.99]"},
            description = "Wage for employee who is billed to customer")
    @Digits(integer = 10, fraction = 2)
    private BigDecimal companyWagePerItem;

    // Worked from its description: a material price of 60.00 plus a company wage of 40.00 gives
    // 100.00; a discounted purchase price of 50.00 plus a unit wage of 30.00 gives 80.00; 100.00 /
    // 80.00 = 1.25. Only two decimals pass @Digits, so a ratio such as 1.3333 has to be rounded
    // first.
    @Schema(
            requiredMode = Schema.RequiredMode.REQUIRED,
            example = "12345.67",
            allowableValues = {"range[0.00, 99999999.99]"},
            description = "Factor by which the sum of the material purchase price and the unit wage is multiplied to obtain the total price. \n" +
                          "It is calculated by dividing the sum of the material price and company wage by the sum of the material purchase price with discount and unit wage.")
    @Digits(integer = 10, fraction = 2)
    private BigDecimal overallFactor;


    // Same description and constraints as pricePerUnit, but a separate field, so setting one
    // leaves the other unchanged.
    @Schema(
            requiredMode = Schema.RequiredMode.REQUIRED,
            example = "12345.67",
            allowableValues = {"range[0.00, 99999999.99]"},
            description = "DEPRECATED: Price including material costs and wages charged to the customer (without taxes, discounts)")
    @Digits(integer = 10, fraction = 2)
    @Deprecated
    private BigDecimal overallPricePerItem;

    // Per-unit price without taxes or discounts; multiplied by orderedAmount it matches what
    // priceAggregated describes, e.g. 2.5 × 40.00 = 100.00, though this class stores both values
    // as given.
    @Schema(
            requiredMode = Schema.RequiredMode.REQUIRED,
            example = "12345.67",
            allowableValues = {"range[0.00, 99999999.99]"},
            description = "Price including material costs and wages charged to the customer (without taxes, discounts)")
    @Digits(integer = 10, fraction = 2)
    private BigDecimal pricePerUnit;

    // Per its description an amount times a unit price, e.g. 4 × 25.00 = 100.00, supplied by the
    // caller.
    @Schema(
            requiredMode = Schema.RequiredMode.REQUIRED,
            example = "12345.67",
            allowableValues = {"range[0.00, 99999999.99]"},
            description = "Overall Material Selling Price (Amount * Wholesaleprice)")
    @Digits(integer = 10, fraction = 2)
    private BigDecimal materialSellingPriceAggregated;

    // Internal wage total, kept apart from the billed companyWageAggregated; e.g. 4 × 30.00 =
    // 120.00.
    @Schema(
            requiredMode = Schema.RequiredMode.REQUIRED,
            example = "12345.67",
            allowableValues = {"range[0.00, 99999999.99]"},
            description = "Overall Internal Wage (Amount * Internal Wage)")
    @Digits(integer = 10, fraction = 2)
    private BigDecimal internalWageAggregated;

    // Billed wage total, e.g. 4 × 40.00 = 160.00, compared with the internal 120.00 for the same
    // amount.
    @Schema(
            requiredMode = Schema.RequiredMode.REQUIRED,
            example = "12345.67",
            allowableValues = {"range[0.00, 99999999.99]"},
            description = "Overall Company Wage (Amount * Company Wage)")
    @Digits(integer = 10, fraction = 2)
    private BigDecimal companyWageAggregated;

    // Total price of the position; e.g. an orderedAmount of 4 and a pricePerUnit of 70.00 give
    // 280.00.
    @Schema(
            requiredMode = Schema.RequiredMode.REQUIRED,
            example = "12345.67",
            allowableValues = {"range[0.00, 99999999.99]"},
            description = "Overall Company Wage (Amount * Overall Price)")
    @Digits(integer = 10, fraction = 2)
    private BigDecimal priceAggregated;

    // Two-decimal per-unit wage; as with the other REQUIRED prices, null still validates because
    // no @NotNull is present.
    @Schema(
            requiredMode = Schema.RequiredMode.REQUIRED,
            example = "12345.67",
            allowableValues = {"range[0.00, 99999999.99]"},
            description = "per Unit Wage of a Squad (TBD)")
    @Digits(integer = 10, fraction = 2)
    private BigDecimal squadWagePerUnit;

    // Plain String despite the documented values, so validation does not restrict its content;
    // READ_ONLY marks it as output in the schema.
    @Schema(
            accessMode = Schema.AccessMode.READ_ONLY,
            allowableValues = {"STANDARD, COMMENT"},
            description = "Flag how position need to be treated (e.g. commentary row)")
    private String positionType;

    // Stored as text; although UNKNOWN is the first documented value, the field starts as null
    // until set.
    @Schema(
            accessMode = Schema.AccessMode.READ_ONLY,
            allowableValues = {"UNKNOWN", "JUMBO", "JUMBO_INTERNAL_TYPE_A", "JUMBO_INTERNAL_TYPE_B", "JUMBO_INTERNAL_TYPE_C"},
            description = "sub type of the jumbo position")
    private String jumboPositionType;

    // @Digits(integer = 5, fraction = 10) allows up to five integer and ten fractional digits,
    // e.g. 12.3456789012 passes while 123456.1 fails; the JSR-305 @Nullable is a static-analysis
    // hint and does not affect validation.
    @Schema(
            accessMode = Schema.AccessMode.READ_ONLY,
            example = "12345.67",
            allowableValues = {"range[0.00, 999999.9999999999]"},
            description = "Weighted Percentage (addition to Purchase Price)")
    @Digits(integer = 5, fraction = 10)
    @Nullable
    private BigDecimal aggregatedPercentage;

    // Aggregated external service purchase price with two decimals; null until a caller sets it.
    @Schema(
            accessMode = Schema.AccessMode.READ_ONLY,
            example = "12345.67",
            allowableValues = {"range[0.00, 999999.9999]"},
            description = "external service purchase price per aggregated")
    @Digits(integer = 10, fraction = 2)
    @Nullable
    private BigDecimal externalServicePurchasePriceAggregated;

    // By its description the product of orderedAmount and externalServiceSellingPricePerUnit, e.g.
    // 3 × 20.00 = 60.00; this class stores the result without computing it.
    @Schema(
            accessMode = Schema.AccessMode.READ_ONLY,
            example = "12345.67",
            allowableValues = {"range[0.00, 999999.9999]"},
            description = "external service selling aggregated (calculated: orderedAmount * externalServiceSellingPricePerUnit)")
    @Digits(integer = 10, fraction = 2)
    @Nullable
    private BigDecimal externalServiceSellingPriceAggregated;

    // Up to ten decimals, so a value like 16.6666666667 fits, while any value with six integer
    // digits fails.
    @Schema(
            requiredMode = Schema.RequiredMode.REQUIRED,
            example = "12345.67",
            allowableValues = {"range[0.00, 999999.9999999999]"},
            description = "Material Percentage (addition to Material Purchase Price)")
    @Digits(integer = 5, fraction = 10)
    @Nullable
    private BigDecimal materialPercentage;

    // Same precision as materialPercentage; per its description, adding it to the wage yields the
    // company wage.
    @Schema(
            requiredMode = Schema.RequiredMode.REQUIRED,
            example = "12345.67",
            allowableValues = {"range[0.00, 999999.9999999999]"},
            description = "Wage Percentage (addition to Wage results in Company Wage)")
    @Digits(integer = 5, fraction = 10)
    @Nullable
    private BigDecimal wagePercentage;

    // Allows four decimals (eight integer digits), unlike the two-decimal selling price per unit,
    // so 12.3456 validates here but would fail on externalServiceSellingPricePerUnit.
    @Schema(
            requiredMode = Schema.RequiredMode.REQUIRED,
            example = "12345.67",
            allowableValues = {"range[0.00, 999999.9999]"},
            description = "external service purchase price per unit")
    @Digits(integer = 8, fraction = 4)
    @Nullable
    private BigDecimal externalServicePurchasePricePerUnit;

    // Per its description it links the purchase and selling prices per unit; the class keeps all
    // three values independent and recomputes none of them.
    @Schema(
            requiredMode = Schema.RequiredMode.REQUIRED,
            example = "12345.67",
            allowableValues = {"range[0.00, 999999.9999999999]"},
            description = "External Service Percentage (addition to External Service Purchase Price results in External Service Selling Price)")
    @Digits(integer = 5, fraction = 10)
    @Nullable
    private BigDecimal externalServicePercentage;

    // Two decimals; multiplied by orderedAmount it gives what
    // externalServiceSellingPriceAggregated describes.
    @Schema(
            requiredMode = Schema.RequiredMode.REQUIRED,
            example = "12345.67",
            allowableValues = {"range[0.00, 999999.9999]"},
            description = "external service selling price per unit")
    @Digits(integer = 10, fraction = 2)
    @Nullable
    private BigDecimal externalServiceSellingPricePerUnit;

    // Three-state flag whose description reads null as false;
    // Boolean.TRUE.equals(getFlagFeePosition()) treats null as false without risking an unboxing
    // exception.
    @Schema(
            requiredMode = Schema.RequiredMode.REQUIRED,
            allowableValues = {"null, true, false"},
            description = "flag: indicates whether its a fee position (1 = true, 0 = false, null = false")
    @Nullable
    private Boolean flagFeePosition;

    // Upward link in the position tree; the downward direction lives in childrenPositionIds, and
    // nothing here keeps the two consistent.
    @Schema(
            requiredMode = Schema.RequiredMode.REQUIRED,
            allowableValues = {"LONG"},
            description = "id of the parent position (tree / child position)")
    @Nullable
    private Long parentId;

    // Child ids as a Set, so each id appears at most once; the setter stores the caller's Set
    // reference itself, so later changes to that set show through this object.
    @Schema(
            accessMode = Schema.AccessMode.READ_ONLY,
            allowableValues = {"LONG"},
            description = "ids of all children positions (tree / child position)")
    private Set<Long> childrenPositionIds;

    // Single reference to another position; referencePositionIds below holds the set form under
    // the same description.
    @Schema(
            requiredMode = Schema.RequiredMode.REQUIRED,
            allowableValues = {"LONG"},
            description = "position id of a reference position (archive / historical changes)")
    @Nullable
    private Long referencePositionId;

    // Same reference handling as childrenPositionIds: the given Set is stored, not copied, and
    // stays null until set.
    @Schema(
            accessMode = Schema.AccessMode.READ_ONLY,
            allowableValues = {"LONG"},
            description = "position id of a reference position (archive / historical changes)")
    private Set<Long> referencePositionIds;

    // Returns the stored value or null when unset; like the other @Nullable getters here, the
    // annotation only informs static analysis.
    @Nullable
    public BigDecimal getAggregatedPercentage()
    {
        return this.aggregatedPercentage;
    }

    @Nullable
    public BigDecimal getExternalServicePurchasePriceAggregated()
    {
        return this.externalServicePurchasePriceAggregated;
    }

    @Nullable
    public BigDecimal getExternalServiceSellingPriceAggregated()
    {
        return this.externalServiceSellingPriceAggregated;
    }

    @Nullable
    public BigDecimal getMaterialPercentage()
    {
        return this.materialPercentage;
    }

    @Nullable
    public BigDecimal getWagePercentage()
    {
        return this.wagePercentage;
    }

    @Nullable
    public BigDecimal getExternalServicePurchasePricePerUnit()
    {
        return this.externalServicePurchasePricePerUnit;
    }

    @Nullable
    public BigDecimal getExternalServicePercentage()
    {
        return this.externalServicePercentage;
    }

    @Nullable
    public BigDecimal getExternalServiceSellingPricePerUnit()
    {
        return this.externalServiceSellingPricePerUnit;
    }

    // May return null as well as true or false, so callers must handle the null case before
    // unboxing.
    @Nullable
    public Boolean getFlagFeePosition()
    {
        return this.flagFeePosition;
    }

    @Nullable
    public Long getParentId()
    {
        return this.parentId;
    }

    // Returns the internal Set reference, not a copy, so changes made through it alter this
    // object; null if never set.
    public Set<Long> getChildrenPositionIds()
    {
        return this.childrenPositionIds;
    }

    @Nullable
    public Long getReferencePositionId()
    {
        return this.referencePositionId;
    }

    // Same as getChildrenPositionIds: the returned Set is the stored one, or null.
    public Set<Long> getReferencePositionIds()
    {
        return this.referencePositionIds;
    }

    // No check runs on assignment; the @Digits limits apply only when a validator later inspects
    // the object, and null clears the value.
    public void setAggregatedPercentage(@Nullable
                                        final BigDecimal aggregatedPercentage)
    {
        this.aggregatedPercentage = aggregatedPercentage;
    }

    public void setExternalServicePurchasePriceAggregated(@Nullable
                                                          final BigDecimal externalServicePurchasePriceAggregated)
    {
        this.externalServicePurchasePriceAggregated = externalServicePurchasePriceAggregated;
    }

    public void setExternalServiceSellingPriceAggregated(@Nullable
                                                         final BigDecimal externalServiceSellingPriceAggregated)
    {
        this.externalServiceSellingPriceAggregated = externalServiceSellingPriceAggregated;
    }

    public void setMaterialPercentage(@Nullable
                                      final BigDecimal materialPercentage)
    {
        this.materialPercentage = materialPercentage;
    }

    public void setWagePercentage(@Nullable
                                  final BigDecimal wagePercentage)
    {
        this.wagePercentage = wagePercentage;
    }

    public void setExternalServicePurchasePricePerUnit(@Nullable
                                                       final BigDecimal externalServicePurchasePricePerUnit)
    {
        this.externalServicePurchasePricePerUnit = externalServicePurchasePricePerUnit;
    }

    public void setExternalServicePercentage(@Nullable
                                             final BigDecimal externalServicePercentage)
    {
        this.externalServicePercentage = externalServicePercentage;
    }

    public void setExternalServiceSellingPricePerUnit(@Nullable
                                                      final BigDecimal externalServiceSellingPricePerUnit)
    {
        this.externalServiceSellingPricePerUnit = externalServiceSellingPricePerUnit;
    }

    // Accepts null, which the field description reads as false.
    public void setFlagFeePosition(@Nullable
                                   final Boolean flagFeePosition)
    {
        this.flagFeePosition = flagFeePosition;
    }

    public void setParentId(@Nullable
                            final Long parentId)
    {
        this.parentId = parentId;
    }

    // Stores the given reference directly; passing null leaves the position with no child set at
    // all, not an empty one.
    public void setChildrenPositionIds(final Set<Long> childrenPositionIds)
    {
        this.childrenPositionIds = childrenPositionIds;
    }

    public void setReferencePositionId(@Nullable
                                       final Long referencePositionId)
    {
        this.referencePositionId = referencePositionId;
    }

    public void setReferencePositionIds(final Set<Long> referencePositionIds)
    {
        this.referencePositionIds = referencePositionIds;
    }

    // Null until set.
    public Long getQuotationId()
    {
        return this.quotationId;
    }

    public String getReferenceId()
    {
        return this.referenceId;
    }

    public String getQuotationNumber()
    {
        return this.quotationNumber;
    }

    public Long getAddendumNumber()
    {
        return this.addendumNumber;
    }

    public String getPositionNumber()
    {
        return this.positionNumber;
    }

    public Integer getSubPositionNumber()
    {
        return this.subPositionNumber;
    }

    public String getSurrogatePositionNumber()
    {
        return this.surrogatePositionNumber;
    }

    public String getFlagAlternativePosition()
    {
        return this.flagAlternativePosition;
    }

    public String getAlternativePositionType()
    {
        return this.alternativePositionType;
    }

    public String getGroupingElementLevel1()
    {
        return this.groupingElementLevel1;
    }

    public String getGroupingElementLevel2()
    {
        return this.groupingElementLevel2;
    }

    public String getGroupingElementLevel3()
    {
        return this.groupingElementLevel3;
    }

    public String getGroupingElementLevel4()
    {
        return this.groupingElementLevel4;
    }

    public Integer getSequentialNumber()
    {
        return this.sequentialNumber;
    }

    // Boxed Boolean, so this can return null.
    public Boolean getFlagFlatRate()
    {
        return this.flagFlatRate;
    }

    public String getShortText()
    {
        return this.shortText;
    }

    public String getLongText()
    {
        return this.longText;
    }

    // Uses the is-prefix because the field is a primitive boolean; the result is never null.
    public boolean isHasBidderComplement()
    {
        return this.hasBidderComplement;
    }

    public String getBidderComplement()
    {
        return this.bidderComplement;
    }

    public BigDecimal getOrderedAmount()
    {
        return this.orderedAmount;
    }

    public BigDecimal getUnitAmount()
    {
        return this.unitAmount;
    }

    public String getUnit()
    {
        return this.unit;
    }

    public String getArticleCode()
    {
        return this.articleCode;
    }

    public String getArticleName()
    {
        return this.articleName;
    }

    public String getSupplierCode()
    {
        return this.supplierCode;
    }

    public BigDecimal getWagePerUnit()
    {
        return this.wagePerUnit;
    }

    // Deprecated but still returns whatever was last set.
    @Deprecated
    public BigDecimal getMaterialFactor()
    {
        return this.materialFactor;
    }

    @Deprecated
    public BigDecimal getWageFactor()
    {
        return this.wageFactor;
    }

    public BigDecimal getMaterialWholesalePriceExcludingDiscountPerItem()
    {
        return this.materialWholesalePriceExcludingDiscountPerItem;
    }

    public BigDecimal getMaterialWholesalePriceIncludingDiscountPerItem()
    {
        return this.materialWholesalePriceIncludingDiscountPerItem;
    }

    public BigDecimal getMaterialWholesalePriceDiscount()
    {
        return this.materialWholesalePriceDiscount;
    }

    public BigDecimal getMaterialWholesalePriceExcludingDiscountAggregated()
    {
        return this.materialWholesalePriceExcludingDiscountAggregated;
    }

    public BigDecimal getMaterialWholesalePriceIncludingDiscountAggregated()
    {
        return this.materialWholesalePriceIncludingDiscountAggregated;
    }

    public BigDecimal getMaterialSellingPricePerUnit()
    {
        return this.materialSellingPricePerUnit;
    }

    public BigDecimal getCompanyWagePerItem()
    {
        return this.companyWagePerItem;
    }

    public BigDecimal getOverallFactor()
    {
        return this.overallFactor;
    }

    // Independent of getPricePerUnit; the two can hold different values.
    @Deprecated
    public BigDecimal getOverallPricePerItem()
    {
        return this.overallPricePerItem;
    }

    public BigDecimal getPricePerUnit()
    {
        return this.pricePerUnit;
    }

    public BigDecimal getMaterialSellingPriceAggregated()
    {
        return this.materialSellingPriceAggregated;
    }

    public BigDecimal getInternalWageAggregated()
    {
        return this.internalWageAggregated;
    }

    public BigDecimal getCompanyWageAggregated()
    {
        return this.companyWageAggregated;
    }

    public BigDecimal getPriceAggregated()
    {
        return this.priceAggregated;
    }

    public BigDecimal getSquadWagePerUnit()
    {
        return this.squadWagePerUnit;
    }

    public String getPositionType()
    {
        return this.positionType;
    }

    public String getJumboPositionType()
    {
        return this.jumboPositionType;
    }

    public void setQuotationId(final Long quotationId)
    {
        this.quotationId = quotationId;
    }

    public void setReferenceId(final String referenceId)
    {
        this.referenceId = referenceId;
    }

    public void setQuotationNumber(final String quotationNumber)
    {
        this.quotationNumber = quotationNumber;
    }

    public void setAddendumNumber(final Long addendumNumber)
    {
        this.addendumNumber = addendumNumber;
    }

    // Accepts blank or over-long text; @NotBlank and @Size on the field are checked only by a
    // validator, not here.
    public void setPositionNumber(final String positionNumber)
    {
        this.positionNumber = positionNumber;
    }

    public void setSubPositionNumber(final Integer subPositionNumber)
    {
        this.subPositionNumber = subPositionNumber;
    }

    public void setSurrogatePositionNumber(final String surrogatePositionNumber)
    {
        this.surrogatePositionNumber = surrogatePositionNumber;
    }

    public void setFlagAlternativePosition(final String flagAlternativePosition)
    {
        this.flagAlternativePosition = flagAlternativePosition;
    }

    public void setAlternativePositionType(final String alternativePositionType)
    {
        this.alternativePositionType = alternativePositionType;
    }

    public void setGroupingElementLevel1(final String groupingElementLevel1)
    {
        this.groupingElementLevel1 = groupingElementLevel1;
    }

    public void setGroupingElementLevel2(final String groupingElementLevel2)
    {
        this.groupingElementLevel2 = groupingElementLevel2;
    }

    public void setGroupingElementLevel3(final String groupingElementLevel3)
    {
        this.groupingElementLevel3 = groupingElementLevel3;
    }

    public void setGroupingElementLevel4(final String groupingElementLevel4)
    {
        this.groupingElementLevel4 = groupingElementLevel4;
    }

    public void setSequentialNumber(final Integer sequentialNumber)
    {
        this.sequentialNumber = sequentialNumber;
    }

    public void setFlagFlatRate(final Boolean flagFlatRate)
    {
        this.flagFlatRate = flagFlatRate;
    }

    // Like setPositionNumber, stores blank text without complaint; validation happens separately.
    public void setShortText(final String shortText)
    {
        this.shortText = shortText;
    }

    public void setLongText(final String longText)
    {
        this.longText = longText;
    }

    // Primitive parameter, so the flag can be switched but never cleared to null.
    public void setHasBidderComplement(final boolean hasBidderComplement)
    {
        this.hasBidderComplement = hasBidderComplement;
    }

    public void setBidderComplement(final String bidderComplement)
    {
        this.bidderComplement = bidderComplement;
    }

    // Stores the value as given; no digit limit is checked at assignment.
    public void setOrderedAmount(final BigDecimal orderedAmount)
    {
        this.orderedAmount = orderedAmount;
    }

    public void setUnitAmount(final BigDecimal unitAmount)
    {
        this.unitAmount = unitAmount;
    }

    public void setUnit(final String unit)
    {
        this.unit = unit;
    }

    public void setArticleCode(final String articleCode)
    {
        this.articleCode = articleCode;
    }

    public void setArticleName(final String articleName)
    {
        this.articleName = articleName;
    }

    public void setSupplierCode(final String supplierCode)
    {
        this.supplierCode = supplierCode;
    }

    public void setWagePerUnit(final BigDecimal wagePerUnit)
    {
        this.wagePerUnit = wagePerUnit;
    }

    @Deprecated
    public void setMaterialFactor(final BigDecimal materialFactor)
    {
        this.materialFactor = materialFactor;
    }

    @Deprecated
    public void setWageFactor(final BigDecimal wageFactor)
    {
        this.wageFactor = wageFactor;
    }

    public void setMaterialWholesalePriceExcludingDiscountPerItem(final BigDecimal materialWholesalePriceExcludingDiscountPerItem)
    {
        this.materialWholesalePriceExcludingDiscountPerItem = materialWholesalePriceExcludingDiscountPerItem;
    }

    public void setMaterialWholesalePriceIncludingDiscountPerItem(final BigDecimal materialWholesalePriceIncludingDiscountPerItem)
    {
        this.materialWholesalePriceIncludingDiscountPerItem = materialWholesalePriceIncludingDiscountPerItem;
    }

    public void setMaterialWholesalePriceDiscount(final BigDecimal materialWholesalePriceDiscount)
    {
        this.materialWholesalePriceDiscount = materialWholesalePriceDiscount;
    }

    public void setMaterialWholesalePriceExcludingDiscountAggregated(final BigDecimal materialWholesalePriceExcludingDiscountAggregated)
    {
        this.materialWholesalePriceExcludingDiscountAggregated = materialWholesalePriceExcludingDiscountAggregated;
    }

    public void setMaterialWholesalePriceIncludingDiscountAggregated(final BigDecimal materialWholesalePriceIncludingDiscountAggregated)
    {
        this.materialWholesalePriceIncludingDiscountAggregated = materialWholesalePriceIncludingDiscountAggregated;
    }

    public void setMaterialSellingPricePerUnit(final BigDecimal materialSellingPricePerUnit)
    {
        this.materialSellingPricePerUnit = materialSellingPricePerUnit;
    }

    public void setCompanyWagePerItem(final BigDecimal companyWagePerItem)
    {
        this.companyWagePerItem = companyWagePerItem;
    }

    // Not recomputed when the prices or wages it relates to change; callers must set it again.
    public void setOverallFactor(final BigDecimal overallFactor)
    {
        this.overallFactor = overallFactor;
    }

    // Deprecated setter kept alongside setPricePerUnit; setting one does not touch the other.
    @Deprecated
    public void setOverallPricePerItem(final BigDecimal overallPricePerItem)
    {
        this.overallPricePerItem = overallPricePerItem;
    }

    public void setPricePerUnit(final BigDecimal pricePerUnit)
    {
        this.pricePerUnit = pricePerUnit;
    }

    public void setMaterialSellingPriceAggregated(final BigDecimal materialSellingPriceAggregated)
    {
        this.materialSellingPriceAggregated = materialSellingPriceAggregated;
    }

    public void setInternalWageAggregated(final BigDecimal internalWageAggregated)
    {
        this.internalWageAggregated = internalWageAggregated;
    }

    public void setCompanyWageAggregated(final BigDecimal companyWageAggregated)
    {
        this.companyWageAggregated = companyWageAggregated;
    }

    // Not kept in step with orderedAmount or pricePerUnit; each is set separately.
    public void setPriceAggregated(final BigDecimal priceAggregated)
    {
        this.priceAggregated = priceAggregated;
    }

    public void setSquadWagePerUnit(final BigDecimal squadWagePerUnit)
    {
        this.squadWagePerUnit = squadWagePerUnit;
    }

    public void setPositionType(final String positionType)
    {
        this.positionType = positionType;
    }

    // Stores any text, including values outside the documented list.
    public void setJumboPositionType(final String jumboPositionType)
    {
        this.jumboPositionType = jumboPositionType;
    }

}
