/*
 * One invoice supplement as sent in an update: a required name and percentage plus an optional id.
 */
package de.minerel.erp.common.request.invoice;

import de.minerel.erp.common.request.UpdateItem;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import java.math.BigDecimal;

import lombok.Getter;
import lombok.Setter;

/**
 * Update item for one invoice supplement: a name and a percentage; its value is computed.
 */
@Getter
@Setter
@Schema(allOf = UpdateItem.class, description = "All details about the Invoice Supplement.")
public class InvoiceSupplementUpdateItem extends UpdateItem {

    /**
     * Carries no constraint, so an absent id passes validation.
     */
    @Schema(requiredMode = Schema.RequiredMode.NOT_REQUIRED, description = "the id (if present) of the invoice supplement")
    private Long id;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "the name of the invoice supplement")
    @NotNull
    private String name;

    /**
     * Any BigDecimal is accepted, including zero, negative or long decimal values, since no range
     * or digit limit is set.
     */
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "the amount in percent of the invoice supplement")
    @NotNull
    private BigDecimal percent;
}
