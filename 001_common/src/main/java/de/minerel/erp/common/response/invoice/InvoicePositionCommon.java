/*
 * Carries one invoice position as a plain data object, with Bean Validation constraints on its
 * fields and OpenAPI schema metadata for the API description. Lombok's @Data generates getters,
 * setters, equals, hashCode and toString over every field, so two instances are equal only when
 * all fields match. The constraints are checked only when a validator runs on an instance; setters
 * accept any value.
 */
package de.minerel.erp.common.response.invoice;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.DecimalMax;
import jakarta.validation.constraints.DecimalMin;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.math.BigDecimal;

import javax.annotation.Nullable;

import lombok.Data;

/**
 * The generated hashCode covers every mutable field, so changing a field after an instance is
 * placed in a hash-based collection changes its hash.
 */
@Data
@Schema(description = "All Invoice Position Details")
public class InvoicePositionCommon {

    /**
     * A validator rejects an instance whose id is null, even though the schema marks the id as
     * read-only.
     */
    @Schema(description = "the id of the invoice position", accessMode = Schema.AccessMode.READ_ONLY)
    @NotNull
    private Long id;
    /**
     * The allowable values are only documented; validation checks non-null and at most 50
     * characters, not membership in that list.
     */
    @Schema(description = "the position type", accessMode = Schema.AccessMode.READ_ONLY, allowableValues = "MEASUREMENT_POSITION, ADDITIONAL")
    @NotNull
    @Size(max = 50)
    private String invoicePositionType;
    @Schema(description = "the sequential number for ordering positions", accessMode = Schema.AccessMode.READ_ONLY, example = "123456")
    @NotNull
    private Integer sequenceNumber;

    @Schema(description = "The persisted Surrogate Quotation Position Number, *RPQP", required = true, accessMode = Schema.AccessMode.READ_ONLY)
    @Size(max = 75)
    @NotNull
    private String surrogatePositionNumber;
    /**
     * DecimalMin and DecimalMax are inclusive by default, so -99999.999 and 99999.999 pass while
     * 100000 fails. Without a digits constraint, a scale such as 1.23456 still passes.
     */
    @Schema(description = "Amount of the Position", example = "12345.678", required = true, allowableValues = { "range[-99999.9999, 99999.999]" })
    @DecimalMin(value = "-99999.999")
    @DecimalMax(value = "99999.999")
    @NotNull
    private BigDecimal amount;
    /**
     * factor1 must be present and non-negative. factor2 and factor3 below have no NotNull, and
     * DecimalMin and DecimalMax treat null as valid, so those two may be absent.
     */
    @Schema(description = "a factor / F1, e.g. length", example = "12345.678", required = true, allowableValues = { "range[0.000, 99999.999]" })
    @DecimalMin(value = "0.000")
    @DecimalMax(value = "99999.999")
    @NotNull
    private BigDecimal factor1;
    @Schema(description = "a factor / F2, e.g. width", example = "12345.678", allowableValues = { "range[0.000, 99999.999]" })
    @DecimalMin(value = "0.000")
    @DecimalMax(value = "99999.999")
    private BigDecimal factor2;
    @Schema(description = "a factor / F3, e.g. height", example = "12345.678", allowableValues = { "range[0.000, 99999.999]" })
    @DecimalMin(value = "0.000")
    @DecimalMax(value = "99999.999")
    private BigDecimal factor3;
    /**
     * The product is a stored value with no computation in this class, so whoever fills the object
     * must keep it consistent with amount and the factors. For example, amount 2 with factor1 3
     * yields 6 only if the caller sets it.
     */
    @Schema(description = "the product of amount,f1,f2,f3", example = "12345.678", allowableValues = { "range[-99999.999, 99999.999]" })
    @DecimalMin(value = "-99999.999")
    @DecimalMax(value = "99999.999")
    private BigDecimal product;

    @Schema(description = "Comment / Freetext Remarks")
    @Size(max = 3000)
    private String remarks;

    @Schema(description = "per Unit Amount Unit (e.g. kg)", example = "kg, meter, m²")
    @Size(max = 20)
    private String unit;

    @Schema(description = "Short Text", example = "replace plug sockets", required = true)
    @Size(max = 500)
    private String shortText;
    /**
     * measurementId, measurementPositionId and invoiceId carry no constraint, so null passes
     * validation.
     */
    @Schema(description = "Measurement Id of Measurement it belongs to, empty if additional Position", accessMode = Schema.AccessMode.READ_ONLY)
    private Long measurementId;
    @Schema(description = "Measurement Position Id of Measurement it belongs to, empty if additional Position", accessMode = Schema.AccessMode.READ_ONLY)
    private Long measurementPositionId;
    @Schema(description = "Invoice Id of Invoice it belongs to, empty if new invoice", accessMode = Schema.AccessMode.READ_ONLY)
    private Long invoiceId;
    @Schema(description = "the measurement number", accessMode = Schema.AccessMode.READ_ONLY, example = "123456")
    @NotNull
    @Size(max = 50)
    private String measurementNumber;

    @Schema(description = "material purchase price per unit", accessMode = Schema.AccessMode.READ_ONLY, example = "123.45")
    @Nullable
    private BigDecimal materialPurchasePricePerUnit;
    @Schema(description = "material purchase price aggregated", accessMode = Schema.AccessMode.READ_ONLY, example = "123.45")
    @Nullable
    private BigDecimal materialPurchasePriceAgg;
    @Schema(description = "material selling price per unit", accessMode = Schema.AccessMode.READ_ONLY, example = "123.45")
    @Nullable
    private BigDecimal materialSellingPricePerUnit;
    @Schema(description = "material selling price aggregated", accessMode = Schema.AccessMode.READ_ONLY, example = "123.45")
    @Nullable
    private BigDecimal materialSellingPriceAggregated;
    @Schema(description = "material factor", accessMode = Schema.AccessMode.READ_ONLY, example = "1.5")
    @Nullable
    private BigDecimal materialFactor;
    @Schema(description = "customer price per unit", accessMode = Schema.AccessMode.READ_ONLY, example = "123.45")
    @Nullable
    private BigDecimal pricePerUnit;
    @Schema(description = "customer price per unit", accessMode = Schema.AccessMode.READ_ONLY, example = "234.56")
    @Nullable
    private BigDecimal priceAggregated;
    @Schema(description = "customer price per unit", accessMode = Schema.AccessMode.READ_ONLY, example = "234.56")
    @Nullable
    private Long addendumNumber;
    @Schema(description = "customer price per unit", accessMode = Schema.AccessMode.READ_ONLY, example = "234.56")
    @Nullable
    private BigDecimal discount;
    @Schema(description = "customer price per unit", accessMode = Schema.AccessMode.READ_ONLY, example = "234.56")
    @Nullable
    private BigDecimal discountValueAggregated;
    @Schema(description = "customer price per unit", accessMode = Schema.AccessMode.READ_ONLY, example = "234.56")
    @Nullable
    private BigDecimal priceAggregatedWithDiscount;
    /**
     * As a Boolean wrapper, this field holds three states, and null passes validation because no
     * constraint is set.
     */
    @Schema(description = "Flag to indicated whether this is a Fee position", accessMode = Schema.AccessMode.READ_ONLY, allowableValues = "true | false | null")
    private Boolean flagFeePosition;
}
