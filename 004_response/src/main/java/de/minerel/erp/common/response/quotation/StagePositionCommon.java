/*
 * Response-side data holder for one position of a quotation stage, built from Lombok-generated
 * getters and setters, OpenAPI schema metadata and Bean Validation constraints, with no logic of
 * its own. Fields marked READ_ONLY appear in the API schema only for responses. The other fields
 * carry @Size, @Digits and @NotBlank limits, which are checked only when a Bean Validation
 * validator runs on the object. Positions nest through the children list, and parentPositionId
 * points back to a parent.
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

import lombok.Getter;
import lombok.Setter;

/**
 * allOf with EntityBaseCommon makes the generated schema merge the base entity's properties with
 * these, which matches the Java inheritance.
 */
@Schema(
		allOf = EntityBaseCommon.class,
		description = "All details about the Stage Position.")
public class StagePositionCommon extends EntityBaseCommon {

	/**
	 * Read-only, so clients see it in responses but it is not part of the request schema.
	 */
	@Getter
	@Setter
	@Schema(
			accessMode = Schema.AccessMode.READ_ONLY,
			description = "The database generated (parent) Quotation Id")
	private Long stageId;

	@Getter
	@Setter
	@Schema(
			accessMode = Schema.AccessMode.READ_ONLY,
			description = "The QNumber of the Stage")
	private String qentityNumber;

	@Getter
	@Setter
	@Schema(
			accessMode = Schema.AccessMode.READ_ONLY,
			description = "The Alias of the Stage")
	private String alias;

	/**
	 * Several offers can share one offer number, so this value tells them apart.
	 */
	@Getter
	@Setter
	@Schema(
			accessMode = Schema.AccessMode.READ_ONLY,
			description = "Numeric 'Key' for an Addendum (Several Offers with the same Offer Number)")
	private Long addendumNumber;

	@Getter
	@Setter
	@Schema(description = "Sequential Number (Contoso internal Sorting)")
	private Integer sequentialNumber;

	@Getter
	@Setter
	@Schema(required = true, description = "Grouping Element Level 1")
	@Size(max = 9)
	private String groupingElementLevel1;

	@Getter
	@Setter
	@Schema(required = true, description = "Grouping Element Level 2")
	@Size(max = 9)
	private String groupingElementLevel2;

	@Getter
	@Setter
	@Schema(required = true, description = "Grouping Element Level 3")
	@Size(max = 9)
	private String groupingElementLevel3;

	@Getter
	@Setter
	@Schema(required = true, description = "Grouping Element Level 4")
	@Size(max = 9)
	private String groupingElementLevel4;

	@Getter
	@Setter
	@Schema(required = true, description = "The Quotation Position Number")
	@Size(max = 20)
	@NotBlank
	private String positionNumber;

	@Getter
	@Setter
	@Schema(description = "Sub Position Number - the parent position is an aggregation of sub-positions")
	private Integer subPositionNumber;

	/**
	 * Read-only and up to 75 characters. The schema describes it as the unique key that combines
	 * all criteria of a position.
	 */
	@Getter
	@Setter
	@Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Surrogate Position Number - Unique Constraint Position Number combining all Criteria for a Position")
	@Size(max = 75)
	private String surrogatePositionNumber;

	@Getter
	@Setter
	@Schema(required = true, description = "The Quotation Position Number for External APIs")
	@Size(max = 75)
	@NotBlank
	private String positionNumberExternal;

	/**
	 * Plain String, not an enum, so any text passes binding. The three options appear only in the
	 * schema's allowableValues.
	 */
	@Getter
	@Setter
	@Schema(description = "Flag: Alternate Position - an alternative option for a position",
	        allowableValues = "[NO (default),YES__INCLUDE_IN_CALCULATION,YES__EXCLUDE_FROM_CALCULATION]")
	private String alternativePositionType;

	@Getter
	@Setter
	@Schema(required = true, example = "replace plug sockets", description = "Short Text")
	@Size(max = 500)
	@NotBlank
	private String shortText;

	@Getter
	@Setter
	@Schema(required = true, example = "replace DIN A123 Plug Sockets, include VDE ...", description = "Long Text")
	@Size(max = 100_000)
	private String longText;

	/**
	 * Primitive boolean, so it defaults to false and can never be null. Lombok names the accessors
	 * isHasBidderComplement() and setHasBidderComplement().
	 */
	@Getter
	@Setter
	@NotNull
	private boolean hasBidderComplement;

	@Getter
	@Setter
	@Size(max = 4000)
	@NotBlank
	private String bidderComplement;

	@Getter
	@Setter
	@Size(max = 4000)
	@NotBlank
	private String bidderComplementOriginal;

	@Getter
	@Setter
	@Schema(required = true, example = "replace plug sockets", description = "Short Text")
	@Size(max = 400)
	@NotBlank
	private String remarks;

	@Getter
	@Setter
	@Schema(required = true,
	        example = "12345.678",
	        allowableValues = "range[0.000, 99999999.999]",
	        description = "overall Amount defined in the Quotation / Contract")
	@Digits(integer = 11, fraction = 3)
	private BigDecimal orderedAmount;

	@Getter
	@Setter
	@Schema(example = "kg, meter, m²", description = "per Unit Amount Unit (e.g. kg) ")
	@Size(max = 40)
	private String unit;

	@Getter
	@Setter
	@Schema(required = true,
	        example = "12345.67",
	        allowableValues = "range[0.00, 99999999.99]",
	        description = "per Unit Wage of a Squad (TBD)")
	@Digits(integer = 10, fraction = 2)
	private BigDecimal squadWagePerUnit;

	@Getter
	@Setter
	@Schema(required = true,
	        example = "12345.67",
	        allowableValues = "range[-100.00, 99999999.99]",
	        description = "the addition to squad wage in percent")
	@Digits(integer = 8, fraction = 10)
	private BigDecimal wagePercentage;

	@Getter
	@Setter
	@Schema(required = true,
	        example = "12345.67",
	        allowableValues = "range[0.00, 99999999.99]",
	        description = "Wage for employee who is billed to customer")
	@Digits(integer = 10, fraction = 2)
	private BigDecimal companyWagePerUnit;

	@Getter
	@Setter
	@Schema(required = true,
	        example = "12345.67",
	        allowableValues = "range[0.00, 99999999.99]",
	        description = "per Unit Wage of a Squad (TBD)")
	@Digits(integer = 10, fraction = 2)
	private BigDecimal internalWagePerUnit;

	@Getter
	@Setter
	@Schema(required = true,
	        example = "12345.67",
	        allowableValues = "range[0.00, 99999999.99]",
	        description = "Material Wholesale Price")
	@Digits(integer = 10, fraction = 2)
	private BigDecimal materialPurchasePricePerUnit;

	@Getter
	@Setter
	@Schema(required = true,
	        example = "12345.67",
	        allowableValues = "range[-100.00, 99999999.99]",
	        description = "the addition material purchase price in percent")
	@Digits(integer = 8, fraction = 10)
	private BigDecimal materialPercentage;

	@Getter
	@Setter
	@Schema(required = true,
	        example = "12345.67",
	        allowableValues = "range[0.00, 99999999.99]",
	        description = "Material Selling Price per Unit")
	@Digits(integer = 10, fraction = 2)
	private BigDecimal materialSellingPricePerUnit;

	@Getter
	@Setter
	@Schema(required = true,
	        example = "12345.67",
	        allowableValues = "range[0.00, 99999999.99]",
	        description = "External Service Price per Unit")
	@Digits(integer = 10, fraction = 2)
	private BigDecimal externalServicePurchasePricePerUnit;

	@Getter
	@Setter
	@Schema(required = true,
	        example = "12345.67",
	        allowableValues = "range[-100.00, 99999999.99]",
	        description = "the addition external service costs in percent")
	@Digits(integer = 8, fraction = 10)
	private BigDecimal externalServicePercentage;

	@Getter
	@Setter
	@Schema(required = true,
	        example = "12345.67",
	        allowableValues = "range[0.00, 99999999.99]",
	        description = "External Service Selling Price per Unit")
	@Digits(integer = 10, fraction = 2)
	private BigDecimal externalServiceSellingPricePerUnit;

	@Getter
	@Setter
	@Schema(required = true,
	        example = "12345.67",
	        allowableValues = "range[0.00, 99999999.99]",
	        description = "Price including material costs and wages charged to the customer (without taxes, discounts)")
	@Digits(integer = 10, fraction = 2)
	private BigDecimal pricePerUnit;

	@Getter
	@Setter
	@Schema(required = true,
	        example = "12345.67",
	        allowableValues = "range[0.00, 99999999.99]",
	        description = "overall Squad Wage of a Squad")
	@Digits(integer = 10, fraction = 2)
	private BigDecimal squadWageAggregated;

	/**
	 * The class holds the product but does not compute it. Whoever fills the object must keep it
	 * consistent with orderedAmount. For example, 2.500 × 4.00 gives 10.00, which fits the (10, 2)
	 * digit limit.
	 */
	@Getter
	@Setter
	@Schema(required = true,
	        example = "12345.67",
	        allowableValues = "range[0.00, 99999999.99]",
	        description = "Overall Material Purchase Price (orderedAmount * materialPurchasePricePerUnit)")
	@Digits(integer = 10, fraction = 2)
	private BigDecimal materialPurchasePriceAggregated;

	@Getter
	@Setter
	@Schema(required = true,
	        example = "12345.67",
	        allowableValues = "range[0.00, 99999999.99]",
	        description = "Overall Material Selling Price (orderedAmount * materialSellingPricePerUnit)")
	@Digits(integer = 10, fraction = 2)
	private BigDecimal materialSellingPriceAggregated;

	@Getter
	@Setter
	@Schema(required = true,
	        example = "12345.67",
	        allowableValues = "range[0.00, 99999999.99]",
	        description = "Overall Internal Wage (orderedAmount * internalWagePerUnit)")
	@Digits(integer = 10, fraction = 2)
	private BigDecimal internalWageAggregated;

	@Getter
	@Setter
	@Schema(required = true,
	        example = "12345.67",
	        allowableValues = "range[0.00, 99999999.99]",
	        description = "Overall Company Wage (orderedAmount * companyWagePerUnit)")
	@Digits(integer = 10, fraction = 2)
	private BigDecimal companyWageAggregated;

	/**
	 * Stores orderedAmount × pricePerUnit, set from outside like the other aggregates.
	 */
	@Getter
	@Setter
	@Schema(required = true,
	        example = "12345.67",
	        allowableValues = "range[0.00, 99999999.99]",
	        description = "Overall Company Wage (orderedAmount * pricePerUnit)")
	@Digits(integer = 10, fraction = 2)
	private BigDecimal priceAggregated;

	@Getter
	@Setter
	@Schema(required = true,
	        example = "12345.67",
	        allowableValues = "range[0.00, 99999999.99]",
	        description = "External Purchase Price Aggregated (orderedAmount * externalServicePurchasePricePerUnit)")
	@Digits(integer = 10, fraction = 2)
	private BigDecimal externalServicePurchasePriceAggregated;

	@Getter
	@Setter
	@Schema(required = true,
	        example = "12345.67",
	        allowableValues = "range[0.00, 99999999.99]",
	        description = "External Selling Price Aggregated (orderedAmount * externalServiceSellingPricePerUnit")
	@Digits(integer = 10, fraction = 2)
	private BigDecimal externalServiceSellingPriceAggregated;

	/**
	 * Ratio field with up to 10 fraction digits to keep precision. Its value is supplied from
	 * outside, since nothing here divides the sums named in the description.
	 */
	@Getter
	@Setter
	@Schema(required = true,
	        example = "12345.67",
	        allowableValues = "range[0.00, 99999999.99]",
	        description = "Aggregated Percentage by which the sum of the material purchase price and the unit " +
	                "wage is multiplied to obtain the total price. \n" +
	                "It is calculated by dividing the sum of the material price and company wage by the sum of the " +
	                "material purchase price with discount and unit wage.")
	@Digits(integer = 8, fraction = 10)
	private BigDecimal percentageAggregated;

	/**
	 * Read-only String whose expected values are listed only in the schema. COMMENT and DELETED
	 * rows may need different handling from STANDARD rows.
	 */
	@Getter
	@Setter
	@Schema(accessMode = Schema.AccessMode.READ_ONLY,
	        allowableValues = { "STANDARD", "CHILD", "COMMENT", "CORRECTION", "DELETED" },
	        description = "type of the position - how position need to be treated (e.g. commentary row)")
	private String positionType;

	/**
	 * Meaningful only for jumbo positions. UNKNOWN is listed among the allowed values for other
	 * cases.
	 */
	@Getter
	@Setter
	@Schema(accessMode = Schema.AccessMode.READ_ONLY,
	        allowableValues = { "UNKNOWN", "JUMBO", "JUMBO_INTERNAL_TYPE_A", "JUMBO_INTERNAL_TYPE_B", "JUMBO_INTERNAL_TYPE_C" },
	        description = "sub type of the jumbo position")
	private String jumboPositionType;

	/**
	 * Boxed Boolean, so null is a third state besides true and false.
	 */
	@Schema(accessMode = Schema.AccessMode.READ_ONLY,
	        allowableValues = "true | false | null",
	        description = "Flag to indicated whether this is a Fee position")
	@Getter
	@Setter
	private Boolean flagFeePosition;

	@Getter
	@Setter
	@Schema(required = true,
	        allowableValues = "long value encoded bitmask",
	        description = "Long value e.g. 171 encoded Bitmask e.g. 0000010101011 where each bit describes the locking state of an attribute")
	@Digits(integer = 19, fraction = 0)
	@NotNull
	private Long lockedCellsBitmask;

	/**
	 * Null marks a position created or edited by hand. When set, it holds the id of the position
	 * in another stage that this one was copied from.
	 */
	@Getter
	@Setter
	@Schema(description = "If the Position is referenced/copied from another Stage, this id has to be set to the Original Position.id, null on manually edited/created Positions")
	@Nullable
	private Long referencePositionId;

	/**
	 * Boxed Boolean, so null is a third state besides true and false.
	 */
	@Getter
	@Setter
	@Schema(allowableValues = "[true, false, null]",
			description = "format a row bold)")
	private Boolean flagFormatBold;

	@Getter
	@Setter
	@Schema(allowableValues = "[true, false, null]",
			description = "format a row color (default red)")
	private Boolean flagFormatColor;

	/**
	 * Used only when flagFormatColor is true. The schema describes it as a hex color code, but no
	 * format constraint checks it here.
	 */
	@Getter
	@Setter
	@Schema(allowableValues = {"color code in HEX" },
			description = "if 'flagFormatColor' is true, apply a custom color, if set")
	private String formatColorCodeHex;

	/**
	 * Set only on child positions and null on top-level ones. It is the back-link for the children
	 * list.
	 */
	@Getter
	@Setter
	@Schema(description = "If the Position is a child of a position, it parentId is set")
	@Nullable
	private Long parentPositionId;

	/**
	 * Recursive list of the same type, so a jumbo position carries its internal sub-positions
	 * inline. Every child is a full StagePositionCommon with its own children field. Nothing here
	 * limits the depth or checks that each child's parentPositionId matches this position.
	 */
	@Getter
	@Setter
	@Schema(description = "Children Positions of Position (type: JUMBO / children.type: INTERNAL")
	private List<StagePositionCommon> children;
}
