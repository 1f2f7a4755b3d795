/*
 * Carries one measurement position through the API as a mutable bean. Lombok generates a getter
 * and setter for every field, and FieldDefaults makes each field private, so all access goes
 * through those accessors. Jakarta Bean Validation annotations check lengths, numeric bounds and
 * digit counts when an instance is validated. Every constraint except @NotNull accepts null, so
 * only fields with @NotNull reject a missing value. Swagger @Schema annotations document the
 * fields, mark read-only and required ones, and list allowed values. The class holds no logic, so
 * products, aggregates and sort numbers are all set by callers.
 */
package de.minerel.erp.common.response.measurement;

import de.minerel.erp.common.response.EntityBaseCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.DecimalMax;
import jakarta.validation.constraints.DecimalMin;
import jakarta.validation.constraints.Digits;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.math.BigDecimal;
import java.time.LocalDate;

import javax.annotation.Nullable;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

@Getter
@Setter
@FieldDefaults(level = AccessLevel.PRIVATE)
@Schema( description = "All Measurement Position Details \n" +
        "RPQP = Referring Persisted Quotation Position" )
public class MeasurementPositionCommon extends EntityBaseCommon {

    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            description = "Acme Measurement Position Reference Id"
    )
    @Size(
            min = 0,
            max = 75
    )
    String referenceId;

    /**
     * No constraint applies, so null passes validation; its schema text ties an empty value to a
     * new measurement.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            description = "Measurement Id of Measurement it belongs to, empty if new measurement"
    )
    Long measurementId;

    /**
     * Deprecated, yet still a full bean property with Lombok accessors; nothing here reads it or
     * keeps it in step with other fields.
     */
    @Deprecated
    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            description = "Addendum Number of the Position"
    )
    Long addendumNumber;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            example = "12345.678",
            allowableValues = "range[-99999.9999, 99999.999]",
            description = "Amount of the Position"
    )
    @DecimalMin("-99999.999")
    @DecimalMax("99999.999")
    @NotNull
    BigDecimal amount;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            example = "12345.678",
            allowableValues = "range[0.000, 99999.999]",
            description = "a factor / F1, e.g. length"
    )
    @DecimalMin("0.000")
    @DecimalMax("99999.999")
    @NotNull
    BigDecimal factor1;

    @Schema( example = "12345.678",
            allowableValues = "range[0.000, 99999.999]",
            description = "a factor / F2, e.g. width"
    )
    @DecimalMin("0.000")
    @DecimalMax("99999.999")
    BigDecimal factor2;

    /**
     * Optional like factor2: null passes, 99999.999 passes, 100000 fails.
     */
    @Schema( example = "12345.678",
            allowableValues = "range[0.000, 99999.999]",
            description = "a factor / F3, e.g. height"
    )
    @DecimalMin("0.000")
    @DecimalMax("99999.999")
    BigDecimal factor3;

    @Schema( description = "Comment / Freetext Remarks" )
    @Size( max = 3000 )
    String remarks;

    /**
     * Typed as a full LocalDate; nothing here restricts the day, so any date validates.
     */
    @Schema( description = "The Month for Accounting this Measurement Position" )
    LocalDate accountingMonth;

    /**
     * Integer wrapper with no constraint, so null and negative numbers both pass validation.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            description = "The Sorting Number for the Invoice / Row Index of the Position within the Invoice",
            example = "0"
    )
    Integer sequenceNumberInvoice;

    /**
     * Like the invoice index, unconstrained and read-only in the schema.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            description = "The Sorting Number for the Measurement / Row Index of the Position within the Standard-View Table, default: incremental number",
            example = "0"
    )
    Integer sequenceNumberMeasurementStandard;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            description = "The Sorting Number for the Transposed Measurement / Row Index of the Position within the Transposed Table, default: incremental number",
            example = "0"
    )
    Integer sequenceNumberMeasurementTransposed;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            description = "The Sorting Number for the Transposed Measurement / Row Index of the Position within the Transposed Table, default: incremental number",
            example = "0"
    )
    @Nullable
    Integer transposedSortIndex;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            example = "12345.678",
            allowableValues = "range[-99999.999, 99999.999]",
            description = "the product of amount * F1 * F2 * F3"
    )
    @Digits(
            integer = 5,
            fraction = 3
    )
    BigDecimal product;

    @Schema( requiredMode = Schema.RequiredMode.REQUIRED,
            description = "The persisted Quotation Position Id, *RPQP"
    )
    Long positionId;

    /**
     * Capped at 50 characters, shorter than the 75 used by the other reference and number fields.
     */
    @Schema( description = "Acme Quotation Position Entity Reference Id, *RPQP" )
    @Size(
            min = 0,
            max = 50
    )
    String quotationPositionReferenceId;

    @Schema( requiredMode = Schema.RequiredMode.REQUIRED,
            description = "The persisted Surrogate Quotation Position Number, *RPQP",
            accessMode = Schema.AccessMode.READ_ONLY
    )
    @Size(
            max = 75
    )
    @NotNull
    String surrogatePositionNumber;

    /**
     * No constraint, so null and any length pass.
     */
    @Schema( description = "The Surrogate Quotation Position Number without its leading Levels",
            accessMode = Schema.AccessMode.READ_ONLY
    )
    String surrogatePositionNumberReduced;

    @Schema( requiredMode = Schema.RequiredMode.REQUIRED,
            description = "The persisted Quotation Position Number, *RPQP"
    )
    @Size(
            max = 20
    )
    @NotNull
    String positionNumber;

    /**
     * Nullable Integer with no constraint.
     */
    @Schema( description = "Sub Position Number - the parent position is an aggregation of sub-positions, *RPQP" )
    Integer subPositionNumber;

    @Schema( requiredMode = Schema.RequiredMode.REQUIRED,
            description = "The persisted EXTERNAL Quotation Position Number, *RPQP"
    )
    @Size(
            max = 75
    )
    @NotNull
    String positionNumberExternal;

    /**
     * At most 9 characters. REQUIRED appears only in the schema, so null passes validation; the
     * same holds for levels 2 to 4 below.
     */
    @Schema( requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Grouping Element Level 1, *RPQP"
    )
    @Size(
            max = 9
    )
    String groupingElementLevel1;

    @Schema( requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Grouping Element Level 2, *RPQP"
    )
    @Size(
            max = 9
    )
    String groupingElementLevel2;

    @Schema( requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Grouping Element Level 3, *RPQP"
    )
    @Size(
            max = 9
    )
    String groupingElementLevel3;

    @Schema( requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Grouping Element Level 4, *RPQP"
    )
    @Size(
            max = 9
    )
    String groupingElementLevel4;

    /**
     * Deprecated String flag kept as a bean property; alternativePositionType below carries the
     * same schema description.
     */
    @Deprecated
    @Schema( description = "Flag: Alternate Position - an alternative option for a position" )
    String flagAlternativePosition;

    /**
     * A plain String. The three listed values are documented only, so validation accepts any text
     * or null, and readers of this field must handle other values.
     */
    @Schema( description = "Flag: Alternate Position - an alternative option for a position",
            allowableValues = "[NO (default)," +
                "YES__INCLUDE_IN_CALCULATION," +
                "YES__EXCLUDE_FROM_CALCULATION]" )
    String alternativePositionType;

    /**
     * Boolean wrapper: null is a third state that validation does not reject despite REQUIRED.
     */
    @Schema( requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Flag: Cancel - whether a position is cancelled / reversal, *RPQP"
    )
    Boolean flagCancel;

    @Schema( requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Flag: Flat/Fix Rate instead of CompanyWage + MaterialPrice, *RPQP"
    )
    Boolean flagFlatRate;

    /**
     * Like flagCancel, REQUIRED only in the schema, so null passes.
     */
    @Schema( requiredMode = Schema.RequiredMode.REQUIRED, description = "Flag: whether Position can be found in current assigned Quotation" )
    Boolean flagNotInQuotation;

    /**
     * Null is documented as a legal value next to true and false.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            allowableValues = "true | false | null",
            description = "Flag to indicated whether this is a Fee position"
    )
    Boolean flagFeePosition;

    /**
     * Null passes; 501 characters fail.
     */
    @Schema( requiredMode = Schema.RequiredMode.REQUIRED, example = "replace plug sockets", description = "Short Text, *RPQP" )
    @Size(
            max = 500
    )
    String shortText;

    /**
     * Null passes; the cap is 100000 characters.
     */
    @Schema( requiredMode = Schema.RequiredMode.REQUIRED, example = "replace DIN A123 Plug Sockets, include VDE ...", description = "Long Text, *RPQP" )
    @Size(
            max = 100000
    )
    String longText;

    @Schema( requiredMode = Schema.RequiredMode.REQUIRED,
            description = "overall Amount defined in the Quotation / Contract, *RPQP",
            example = "12345.678",
            allowableValues = "range[0.000, 99999999.999]"
    )
    @Digits(
            integer = 8,
            fraction = 3
    )
    BigDecimal orderedAmount;

    @Schema(
            description = "per Unit Amount (e.g. 1kg without Unit 'kg'), *RPQP",
            example = "12345.67",
            allowableValues = "range[0.00, 9999999.99]"
    )
    @Digits(
            integer = 7,
            fraction = 2
    )
    BigDecimal unitAmount;

    @Schema( required = false,
            example = "kg, meter, m²",
            description = "per Unit Amount Unit (e.g. kg), *RPQP"
    )
    @Size(
            max = 20
    )
    String unit;

    /**
     * At most 15 characters; null passes.
     */
    @Schema( description = "Article Code from Contract Document, *RPQP" )
    @Size(
            max = 15
    )
    String articleCode;

    /**
     * At most 120 characters; null passes.
     */
    @Schema( description = "Article Name from Contract Document, *RPQP" )
    @Size(
            max = 120
    )
    String articleName;

    /**
     * At most 5 characters; null passes.
     */
    @Schema( description = "Supplier Code, *RPQP" )
    @Size(
            max = 5
    )
    String supplierCode;

    @Schema( description = "general Discount" )
    @Digits(
            integer = 3,
            fraction = 4
    )
    @DecimalMin("-1.0000")
    @DecimalMax("99.9999")
    BigDecimal discount;

    /**
     * Same bounds and scale as discount.
     */
    @Schema( description = "revenue based Discount" )
    @Digits(
            integer = 3,
            fraction = 4
    )
    @DecimalMin("-1.0000")
    @DecimalMax("99.9999")
    BigDecimal otherDiscount;

    /**
     * The schema's "default: 0" is not applied here; the field starts null and no constraint
     * requires a value.
     */
    @Schema( example = "12345.67",
            allowableValues = "range[0.00, 99999999.99]",
            description = "Wage per Unit; default: 0, *RPQP"
    )
    @Digits(
            integer = 8,
            fraction = 2
    )
    BigDecimal wagePerUnit;



    @Schema( requiredMode = Schema.RequiredMode.REQUIRED,
            example = "12345.67",
            allowableValues = "range[-100.00, 99999999.99]",
            description = "the addition material purchase price in percent"
    )
    @Digits(
            integer = 8,
            fraction = 4
    )
    BigDecimal materialPercentage;

    /**
     * Same rule as materialPercentage: four fraction digits, no enforced lower bound, null
     * allowed.
     */
    @Schema( requiredMode = Schema.RequiredMode.REQUIRED,
            example = "12345.67",
            allowableValues = "range[-100.00, 99999999.99]",
            description = "the addition to squad wage in percent"
    )
    @Digits(
            integer = 8,
            fraction = 4
    )
    BigDecimal wagePercentage;

    @Schema( requiredMode = Schema.RequiredMode.REQUIRED,
            example = "12345.67",
            allowableValues = "range[0.00, 99999999.99]",
            description = "Material purchase price, reduced by the percentage rate, *RPQP"
    )
    @Digits(
            integer = 8,
            fraction = 2
    )
    BigDecimal materialPurchasePricePerUnit;

    /**
     * Its description is product × per-unit price. For 12.5 × 3.10 the result 38.750 fits, because
     * trailing zeros are not counted. For 12.345 × 3.10 the result 38.2695 must first be rounded
     * to 38.27.
     */
    @Schema( requiredMode = Schema.RequiredMode.REQUIRED,
            example = "12345.67",
            allowableValues = "range[0.00, 99999999.99]",
            description = "Overall Material Purchase Price (Product*materialPurchasePricePerUnit), *RPQP"
    )
    @Digits(
            integer = 8,
            fraction = 2
    )
    BigDecimal materialPurchasePriceAggregated;

    @Schema( requiredMode = Schema.RequiredMode.REQUIRED,
            example = "12345.67",
            allowableValues = "range[0.00, 99999999.99]",
            description = "Price for material that is invoiced to the customer, *RPQP"
    )
    @Digits(
            integer = 8,
            fraction = 2
    )
    BigDecimal materialSellingPricePerUnit;

    @Schema( requiredMode = Schema.RequiredMode.REQUIRED,
            example = "12345.67",
            allowableValues = "range[0.00, 99999999.99]",
            description = "Wage for employee who is billed to customer, *RPQP"
    )
    @Digits(
            integer = 8,
            fraction = 2
    )
    BigDecimal companyWagePerUnit;

    @Schema( requiredMode = Schema.RequiredMode.REQUIRED,
            example = "12345.67",
            allowableValues = "range[0.00, 99999999.99]",
            description = "Factor by which the sum of the material purchase price and the unit wage is multiplied to obtain the total price. \n" +
                    "It is calculated by dividing the sum of the material price and company wage by the sum of the material purchase price with discount and unit wage , *RPQP"
    )
    @Digits(
            integer = 8,
            fraction = 2
    )
    BigDecimal factorAggregated;

    /**
     * Two fraction digits, like the other aggregates.
     */
    @Schema( requiredMode = Schema.RequiredMode.REQUIRED,
            example = "12345.67",
            allowableValues = "range[0.00, 99999999.99]",
            description = "Overall Material Selling Price (Amount * Wholesaleprice), *RPQP"
    )
    @Digits(
            integer = 8,
            fraction = 2
    )
    BigDecimal materialSellingPriceAggregated;

    /**
     * Two fraction digits; the two wage and price discounts below allow four.
     */
    @Schema( requiredMode = Schema.RequiredMode.REQUIRED,
            example = "12345.67",
            allowableValues = "range[0.00, 99999999.99]",
            description = "Overall Material Selling Price Discount, *RPQP"
    )
    @Digits(
            integer = 8,
            fraction = 2
    )
    BigDecimal materialSellingPriceAggregatedDiscount;

    @Schema( requiredMode = Schema.RequiredMode.REQUIRED,
            example = "12345.67",
            allowableValues = "range[0.00, 99999999.99]",
            description = "Overall Internal Wage (Amount * Internal Wage), *RPQP"
    )
    @Digits(
            integer = 8,
            fraction = 2
    )
    BigDecimal internalWageAggregated;

    @Schema( requiredMode = Schema.RequiredMode.REQUIRED,
            example = "12345.67",
            allowableValues = "range[0.00, 99999999.99]",
            description = "Overall Company Wage (Amount * Company Wage), *RPQP"
    )
    @Digits(
            integer = 8,
            fraction = 2
    )
    BigDecimal companyWageAggregated;

    /**
     * Four fraction digits, unlike the other aggregates: 12345.6789 passes, 12345.67891 fails.
     */
    @Schema( requiredMode = Schema.RequiredMode.REQUIRED,
            example = "12345.6789",
            allowableValues = "range[0.00, 99999999.9999]",
            description = "Discount on Aggregated Company Wage, *RPQP"
    )
    @Digits(
            integer = 8,
            fraction = 4
    )
    BigDecimal companyWageAggregatedDiscount;

    /**
     * Same four-fraction-digit scale as companyWageAggregatedDiscount.
     */
    @Schema( requiredMode = Schema.RequiredMode.REQUIRED,
            example = "12345.6789",
            allowableValues = "range[0.00, 99999999.9999]",
            description = "Discount on Aggregated Price (Wage + Material), *RPQP"
    )
    @Digits(
            integer = 8,
            fraction = 4
    )
    BigDecimal priceAggregatedDiscount;

    /**
     * Deprecated in favor of pricePerUnit by its schema text. Both fields remain, and nothing here
     * keeps them equal.
     */
    @Schema( requiredMode = Schema.RequiredMode.REQUIRED,
            example = "12345.67",
            allowableValues = "range[0.00, 99999999.99]",
            description = "DEPRECATED (use pricePerUnit: Price including material costs and wages charged to the customer " +
                    "(without taxes, discounts), *RPQP"
    )
    @Digits(
            integer = 8,
            fraction = 2
    )
    @Deprecated
    BigDecimal overallPricePerItem;

    /**
     * Two fraction digits; null passes despite REQUIRED.
     */
    @Schema( requiredMode = Schema.RequiredMode.REQUIRED,
            example = "12345.67",
            allowableValues = "range[0.00, 99999999.99]",
            description = "Price including material costs and wages charged to the customer per Unit " +
                    "(without taxes, discounts), *RPQP"
    )
    @Digits(
            integer = 8,
            fraction = 2
    )
    BigDecimal pricePerUnit;

    /**
     * Two fraction digits; null passes despite REQUIRED.
     */
    @Schema( requiredMode = Schema.RequiredMode.REQUIRED,
            example = "12345.67",
            allowableValues = "range[0.00, 99999999.99]",
            description = "Overall Company Wage (Amount * Overall Price), *RPQP"
    )
    @Digits(
            integer = 8,
            fraction = 2
    )
    BigDecimal priceAggregated;

    /**
     * Two fraction digits; null passes.
     */
    @Schema(
            requiredMode = Schema.RequiredMode.REQUIRED,
            example = "12345.67",
            allowableValues = "range[0.00, 99999999.99]",
            description = "per Unit Wage of a Squad, *RPQP"
    )
    @Digits(
            integer = 8,
            fraction = 2
    )
    BigDecimal squadWagePerUnit;

    /**
     * Two fraction digits; null passes.
     */
    @Schema(
            requiredMode = Schema.RequiredMode.REQUIRED,
            example = "12345.67",
            allowableValues = "range[0.00, 99999999.99]",
            description = "squad Wage of a this position, *RPQP"
    )
    @Digits(
            integer = 8,
            fraction = 2
    )
    BigDecimal squadWageAggregated;

    @Schema(
            requiredMode = Schema.RequiredMode.REQUIRED,
            example = "12345.67",
            allowableValues = "range[0.00, 99999999.99]",
            description = "External Service Price per Unit"
    )
    @Digits(
            integer = 10,
            fraction = 2
    )
    BigDecimal externalServicePurchasePricePerUnit;

    /**
     * Same ten-integer-digit scale as its per-unit counterpart.
     */
    @Schema(
            requiredMode = Schema.RequiredMode.REQUIRED,
            example = "12345.67",
            allowableValues = "range[0.00, 99999999.99]",
            description = "External Service Price Agregated (Product*externalServicePurchasePricePerUnit"
    )
    @Digits(
            integer = 10,
            fraction = 2
    )
    BigDecimal externalServicePurchasePriceAggregated;

    @Schema( requiredMode = Schema.RequiredMode.REQUIRED,
            example = "12345.67",
            allowableValues = "range[-100.00, 99999999.99]",
            description = "the addition external service costs in percent"
    )
    @Digits(
            integer = 8,
            fraction = 4
    )
    BigDecimal externalServicePercentage;

    /**
     * Ten integer digits, two fraction digits.
     */
    @Schema(
            requiredMode = Schema.RequiredMode.REQUIRED,
            example = "12345.67",
            allowableValues = "range[0.00, 99999999.99]",
            description = "External Service Selling Price per Unit"
    )
    @Digits(
            integer = 10,
            fraction = 2
    )
    BigDecimal externalServiceSellingPricePerUnit;

    /**
     * Ten integer digits, two fraction digits.
     */
    @Schema(
            requiredMode = Schema.RequiredMode.REQUIRED,
            example = "12345.67",
            allowableValues = "range[0.00, 99999999.99]",
            description = "External Service Selling Price Aggregated (Product*externalServiceSellingPricePerUnit)"
    )
    @Digits(
            integer = 10,
            fraction = 2
    )
    BigDecimal externalServiceSellingPriceAggregated;

    /**
     * A plain String; STANDARD and COMMENT are documented only, so validation accepts other text
     * and null.
     */
    @Schema( accessMode = Schema.AccessMode.READ_ONLY,
            allowableValues = "STANDARD, COMMENT",
            description = "Flag how position need to be treated (e.g. commentary row)"
    )
    String positionType;

}
