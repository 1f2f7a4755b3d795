package de.minerel.erp.common.response.quotation;

import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;

import lombok.Data;

/**
 * The Addendum Discount / Which discount is applied for which addendum
 */
@Data
@Schema(description = "The Addendum Discount / Which discount is applied for which addendum.")
public class AddendumDiscountCommon {

    /**
     * the addendum number the discount is valid for
     */
    @Schema(description = "the addendum number the discount is valid for", example = "1", accessMode = Schema.AccessMode.READ_ONLY)
    private long addendumNumber;

    /**
     * the discount for the addendum number
     */
    @Schema(description = "the discount for the addendum number", example = "1.5", accessMode = Schema.AccessMode.READ_ONLY)
    private BigDecimal discount;

}
