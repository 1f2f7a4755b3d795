/*
 * Lombok generates accessors, a toString and equality that include the EntityBaseCommon part;
 * every field is documented as read-only.
 */
package de.minerel.erp.common.response.invoice;

import de.minerel.erp.common.response.EntityBaseCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
@Schema(allOf = EntityBaseCommon.class, description = "All details about the Invoice Supplement.")
public class InvoiceSupplementCommon extends EntityBaseCommon {

    /**
     * Links the supplement to its invoice by id only.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The database generated (parent) Invoice Id")
    private Long invoiceId;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "the name of the invoice supplement")
    private String name;

    /**
     * Percent and value are held side by side; nothing here derives one from the other.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "the amount in percent of the invoice supplement")
    private BigDecimal percent;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "the value of the invoice supplement")
    private BigDecimal value;
}
