/*
 * Response model for a supplement attached to a stage. It holds the parent stage id, a name and a
 * percentage on top of the fields from EntityBaseCommon. Lombok generates its getters and setters.
 */
package de.minerel.erp.common.response.quotation;

import de.minerel.erp.common.response.EntityBaseCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;

import java.math.BigDecimal;

@Schema(allOf = EntityBaseCommon.class, description = "All details about the Stage Supplement.")
@Setter
@Getter
public class StageInvoiceSupplementCommon extends EntityBaseCommon {

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The database generated (parent) Stage Id")
    private Long stageId;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "the name of the stage supplement")
    private String name;

    /**
     * BigDecimal keeps the percentage as an exact decimal, not a binary floating-point
     * approximation.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "the amount in percent of the stage supplement")
    private BigDecimal percent;

}
