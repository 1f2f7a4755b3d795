/*
 * Abstract request payload for modifying a quotation stage position: grouping levels, numbering,
 * texts, quantity, per-unit and aggregated prices, percentage mark-ups, formatting flags and tree
 * links. Lombok generates getters, setters and a no-argument constructor over private fields, so
 * an instance starts empty and is filled through setters. Jakarta Bean Validation annotations
 * limit string lengths and decimal digit counts, while the OpenAPI @Schema annotations only
 * document required modes, examples and ranges for clients. The class holds no logic, and being
 * abstract it is used through a subclass such as StagePositionUpdateItem.
 */
package de.minerel.erp.common.request.quotation;

import de.minerel.erp.common.request.UpdateItem;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Digits;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

import java.math.BigDecimal;
import java.util.List;

import javax.annotation.Nullable;

@Getter
@Setter
@NoArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
@Schema(allOf = {UpdateItem.class}, description = "All details about the QStage Position.")
public abstract class StagePositionModificationItem extends UpdateItem {

    @Schema(description = "Sequential Number (used for Sorting)")
    Integer sequentialNumber;

    // Each of the four grouping levels is limited by @Size to 9 characters, but @Size ignores null
    // and no @NotNull is present, so a missing level passes validation even though the schema
    // marks it required.
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Grouping Element Level 1")
    @Size(max = 9)
    String groupingElementLevel1;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Grouping Element Level 2")
    @Size(max = 9)
    String groupingElementLevel2;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Grouping Element Level 3")
    @Size(max = 9)
    String groupingElementLevel3;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Grouping Element Level 4")
    @Size(max = 9)
    String groupingElementLevel4;

    // @NotNull and @Size together mean the value must be present and at most 20 characters long;
    // an empty string still passes.
    @Schema(description = "The Quotation Position Number",
            requiredMode = Schema.RequiredMode.REQUIRED)
    @Size(max = 20)
    @NotNull
    String positionNumber;

    @Schema(description = "Sub Position Number - is an extension/further specification of the parent Position Number")
    Integer subPositionNumber;

    // Only the schema marks this read-only; Lombok still generates a setter, so the class itself
    // does not stop a client value from being bound.
    @Schema(description = "Surrogate Position Number - Unique Constraint Position Number combining all Criteria for a Position",
            accessMode = Schema.AccessMode.READ_ONLY)
    @Size(max = 75)
    String surrogatePositionNumber;

    // A plain String rather than an enum, so validation accepts any text; the three listed values
    // are documentation only.
    @Schema(description = "Alternate Position Type - an alternative option for a position",
            allowableValues = "[NO (default),YES__INCLUDE_IN_CALCULATION,YES__EXCLUDE_FROM_CALCULATION]")
    String alternativePositionType;

    @Schema(description = "The (external) Quotation Position Number, e.g. Supplier",
            requiredMode = Schema.RequiredMode.REQUIRED)
    @Size(max = 75)
    @NotNull
    String positionNumberExternal;

    @Schema(example = "replace plug sockets",
            description = "Short Text",
            requiredMode = Schema.RequiredMode.REQUIRED)
    @Size(max = 500)
    @NotNull
    String shortText;

    @Schema(example = "replace DIN A123 Plug Sockets, include VDE ...",
            description = "Long Text",
            requiredMode = Schema.RequiredMode.REQUIRED)
    @Size(max = 100_000)
    @NotNull
    String longText;

    // Unlike the neighbouring text fields this one is @Nullable and has no @NotNull, so null
    // passes, while a non-null value is capped at 4,000 characters.
    @Schema(example = "by bidder ........",
            description = "the bidder complement",
            requiredMode = Schema.RequiredMode.REQUIRED)
    @Size(max = 4_000)
    @Nullable
    String bidderComplement;

    @Schema(example = "replace plug sockets",
            description = "remarks for a position",
            requiredMode = Schema.RequiredMode.REQUIRED)
    @Size(max = 400)
    @NotNull
    String remarks;

    // Validation checks only digit counts, up to 11 integer and 3 fraction digits, so 12345.678
    // passes and 1.2345 fails. The sign and the schema range are not checked by @Digits, so a
    // negative amount is not rejected here.
    @Digits(integer = 11,
            fraction = 3)
    @Schema(example = "12345.678",
            allowableValues = "range[0.000, 99999999.999]",
            description = "overall Amount defined in the Quotation / Contract",
            requiredMode = Schema.RequiredMode.REQUIRED)
    BigDecimal orderedAmount;

    @Schema(example = "kg, meter, m\u00b2",
            description = "per Unit Amount Unit (e.g. kg) ")
    @Size(max = 40)
    String unit;

    @Digits(integer = 10,
            fraction = 2)
    @Schema(example = "12345.67",
            allowableValues = "range[0.00, 99999999.99]",
            description = "per Unit Wage of a Squad (TBD)",
            requiredMode = Schema.RequiredMode.REQUIRED)
    BigDecimal squadWagePerUnit;

    @Digits(integer = 10,
            fraction = 2)
    @Schema(example = "12345.67",
            allowableValues = "range[0.00, 99999999.99]",
            description = "aggregated Wage of a Squad (TBD)",
            requiredMode = Schema.RequiredMode.REQUIRED)
    BigDecimal squadWageAggregated;

    // Percentage fields allow up to 8 integer and 10 fraction digits of either sign: -12.5 and
    // 0.0000000001 pass, 0.00000000001 (11 fraction digits) fails.
    @Digits(integer = 8,
            fraction = 10)
    @Schema(example = "1234.56",
            allowableValues = "range[-9999.9999999999, 9999.9999999999]",
            description = "the addition to squad wage in percent",
            requiredMode = Schema.RequiredMode.REQUIRED)
    BigDecimal wagePercentage;

    @Digits(integer = 10,
            fraction = 2)
    @Schema(example = "12345.67",
            allowableValues = "range[0.00, 99999999.99]",
            description = "Wage for employee who is billed to customer",
            requiredMode = Schema.RequiredMode.REQUIRED)
    BigDecimal companyWagePerUnit;

    @Digits(integer = 10,
            fraction = 2)
    @Schema(example = "12345.67",
            allowableValues = "range[0.00, 99999999.99]",
            description = "per Unit Wage of a Squad (TBD)",
            requiredMode = Schema.RequiredMode.REQUIRED)
    BigDecimal internalWagePerUnit;

    @Digits(integer = 10,
            fraction = 2)
    @Schema(example = "12345.67",
            allowableValues = "range[0.00, 99999999.99]",
            description = "Material Wholesale Price",
            requiredMode = Schema.RequiredMode.REQUIRED)
    BigDecimal materialPurchasePricePerUnit;

    @Digits(integer = 8,
            fraction = 10)
    @Schema(example = "1234.56",
            allowableValues = "range[-9999.9999999999, 9999.9999999999]",
            description = "the addition material purchase price in percent",
            requiredMode = Schema.RequiredMode.REQUIRED)
    BigDecimal materialPercentage;

    @Digits(integer = 10,
            fraction = 2)
    @Schema(example = "12345.67",
            allowableValues = "range[0.00, 99999999.99]",
            description = "Material Selling Price per Unit",
            requiredMode = Schema.RequiredMode.REQUIRED)
    BigDecimal materialSellingPricePerUnit;

    @Digits(integer = 10,
            fraction = 2)
    @Schema(example = "12345.67",
            allowableValues = "range[0.00, 99999999.99]",
            description = "External Service Price per Unit",
            requiredMode = Schema.RequiredMode.REQUIRED)
    BigDecimal externalServicePurchasePricePerUnit;

    /**
     * Percentual addition of the {@link #externalServicePurchasePricePerUnit}
     */
    @Digits(integer = 8,
            fraction = 10)
    @Schema(example = "1234.56",
            allowableValues = "range[-9999.9999999999, 9999.9999999999]",
            description = "the addition external service costs in percent",
            requiredMode = Schema.RequiredMode.REQUIRED)
    BigDecimal externalServicePercentage;

    @Digits(integer = 10,
            fraction = 2)
    @Schema(example = "12345.67",
            allowableValues = "range[0.00, 99999999.99]",
            description = "External Service Selling Price per Unit",
            requiredMode = Schema.RequiredMode.REQUIRED)
    BigDecimal externalServiceSellingPricePerUnit;

    @Digits(integer = 10,
            fraction = 2)
    @Schema(example = "12345.67",
            allowableValues = "range[0.00, 99999999.99]",
            description = "Price including material costs and wages charged to the customer (without taxes, discounts)",
            requiredMode = Schema.RequiredMode.REQUIRED)
    BigDecimal pricePerUnit;

    // Aggregated values are carried as supplied, not computed here. Because orderedAmount has up
    // to 3 fraction digits and unit prices up to 2, a raw product can have 5, e.g. 1.333 × 2.25 =
    // 2.99925, which fails the 2-digit fraction limit unless the sender rounds it first, e.g. to
    // 3.00.
    @Digits(integer = 10,
            fraction = 2)
    @Schema(example = "12345.67",
            allowableValues = "range[0.00, 99999999.99]",
            description = "Overall Material Purchase Price (orderedAmount * materialPurchasePricePerUnit)",
            requiredMode = Schema.RequiredMode.REQUIRED)
    BigDecimal materialPurchasePriceAggregated;

    @Digits(integer = 10,
            fraction = 2)
    @Schema(example = "12345.67",
            allowableValues = "range[0.00, 99999999.99]",
            description = "Overall Material Selling Price (orderedAmount * materialSellingPricePerUnit)",
            requiredMode = Schema.RequiredMode.REQUIRED)
    BigDecimal materialSellingPriceAggregated;

    @Digits(integer = 10,
            fraction = 2)
    @Schema(example = "12345.67",
            allowableValues = "range[0.00, 99999999.99]",
            description = "Overall Internal Wage (orderedAmount * internalWagePerUnit)",
            requiredMode = Schema.RequiredMode.REQUIRED)
    BigDecimal internalWageAggregated;

    @Digits(integer = 10,
            fraction = 2)
    @Schema(example = "12345.67",
            allowableValues = "range[0.00, 99999999.99]",
            description = "Overall Company Wage (orderedAmount * companyWagePerUnit)",
            requiredMode = Schema.RequiredMode.REQUIRED)
    BigDecimal companyWageAggregated;

    @Digits(integer = 10,
            fraction = 2)
    @Schema(example = "12345.67",
            allowableValues = "range[0.00, 99999999.99]",
            description = "Overall Company Wage (orderedAmount * pricePerUnit)",
            requiredMode = Schema.RequiredMode.REQUIRED)
    BigDecimal priceAggregated;

    @Digits(integer = 10,
            fraction = 2)
    @Schema(example = "12345.67",
            allowableValues = "range[0.00, 99999999.99]",
            description = "External Purchase Price Aggregated (orderedAmount * externalServicePurchasePricePerUnit)",
            requiredMode = Schema.RequiredMode.REQUIRED)
    BigDecimal externalServicePurchasePriceAggregated;

    @Digits(integer = 10,
            fraction = 2)
    @Schema(example = "12345.67",
            allowableValues = "range[0.00, 99999999.99]",
            description = "External Selling Price Aggregated (orderedAmount * externalServiceSellingPricePerUnit",
            requiredMode = Schema.RequiredMode.REQUIRED)
    BigDecimal externalServiceSellingPriceAggregated;

    // The multiplier arrives precomputed; a quotient such as 2 / 3 must be rounded to at most 10
    // fraction digits, e.g. 0.6666666667, to pass @Digits.
    @Digits(integer = 8,
            fraction = 10)
    @Schema(example = "12.34",
            allowableValues = "range[-99.99, 99.99]",
            description = "Aggregated Percentage by which the sum of the material purchase price and the unit wage is multiplied to obtain the total price. \n" +
                    "It is calculated by dividing the sum of the material price and company wage by the sum of the material purchase price with discount and unit wage.",
            requiredMode = Schema.RequiredMode.REQUIRED)
    BigDecimal percentageAggregated;

    // The Boolean wrapper lets null stand as a third state beside true and false, as the listed
    // allowable values show.
    @Schema(description = "Flag to indicated whether this is a Fee position",
            allowableValues = "true | false (default) | null")
    Boolean flagFeePosition;

    // Each bit flags the lock state of one attribute; 171 is binary 10101011, so bits 0, 1, 3, 5
    // and 7 are set. Any long has at most 19 digits and no fraction, so every non-null value
    // passes @Digits, and null is allowed.
    @Schema(description = "Long value e.g. 171 encoded Bitmask e.g. 0000010101011 where each bit describes the locking state of an attribute",
            allowableValues = "long value encoded bitmask",
            requiredMode = Schema.RequiredMode.REQUIRED)
    @Digits(integer = 19, fraction = 0)
    @Nullable
    Long lockedCellsBitmask;

    // Null marks a position created or edited by hand; a position copied from another stage
    // carries the source position's id.
    @Schema(description = "If the Position is referenced/copied from another Stage, this id has to be set to the Original Position.id, null on manually edited/created Positions")
    @Nullable
    Long referencePositionId;

    // Stored as a String, so the five listed types are not enforced by validation.
    @Schema(accessMode = Schema.AccessMode.READ_WRITE,
            description = "type of the position - how position need to be treated (e.g. commentary row)",
            allowableValues = {"STANDARD", "CHILD", "COMMENT", "CORRECTION", "DELETED"})
    String positionType;

    @Schema(description = "format a row bold)", allowableValues = {"[true, false, null]"})
    Boolean flagFormatBold;

    @Schema(description = "format a row color (default red)", allowableValues = {"[true, false, null]"})
    Boolean flagFormatColor;

    // No length or pattern constraint is declared, so any string, including one that is not a hex
    // colour, passes validation.
    @Schema(description = "if 'flagFormatColor' is true, apply a custom color, if set",
            allowableValues = {"color code in HEX"})
    String formatColorCodeHex;

    // Holds the GROUP / STANDARD ancestry as strings; no constraint applies, so the list may be
    // null or empty.
    @Schema(description = "parent child relationship of GROUP / STANDARD")
    List<String> path;

    // Links a JUMBO / internal child to its parent by id, whereas the update subclass can also
    // nest children directly.
    @Schema(description = "child relationship of JUMBO / Internal")
    Long parentPositionId;
}
