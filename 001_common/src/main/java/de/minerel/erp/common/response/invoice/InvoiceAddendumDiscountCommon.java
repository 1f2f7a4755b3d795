/*
 * Response copy of an addendum discount stored on an invoice, extending EntityBaseCommon. The
 * generated equals and hashCode include the superclass fields.
 */
package de.minerel.erp.common.response.invoice;

import de.minerel.erp.common.response.EntityBaseCommon;

import io.swagger.annotations.ApiModelProperty;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import java.math.BigDecimal;

import lombok.AccessLevel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.FieldDefaults;

/**
 * FieldDefaults makes private only the fields that have no modifier. The three BigDecimal fields
 * keep their explicit protected access, so subclasses and code in the same package can reach them
 * directly.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@FieldDefaults(level = AccessLevel.PRIVATE)
@Schema(description = "Stored Copy of applied Addendum Discounts configured in Stage, when Invoice was created")
public class InvoiceAddendumDiscountCommon extends EntityBaseCommon
{

    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY, notes = "the addendum number for the discount")
    @NotNull
    Long addendumNumber;

    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY, notes = "the addendum discount percentage")
    @NotNull
    protected BigDecimal percent;

    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY, notes = "the discountable value (without fee positions)")
    @NotNull
    protected BigDecimal discountableValueNet;

    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY, notes = "the actual discount net value")
    @NotNull
    protected BigDecimal valueNet;

    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY, notes = "the related Invoice.Id")
    @NotNull
    Long invoiceId;

}
