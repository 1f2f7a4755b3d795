/*
 * An order number attached to a QStage by id, with its origin and remarks. Lombok's toString and
 * equals/hashCode include the EntityBaseCommon parts.
 */
package de.minerel.erp.common.response.quotation;

import de.minerel.erp.common.response.EntityBaseCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
@Schema(description = "An Order Number of a QStage")
public class StageOrderNumberCommon extends EntityBaseCommon {

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The database Id of the QStage")
    private Long stageId;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The Order Number")
    private String orderNumber;

    /**
     * A plain String. allowableValues only documents the schema, so nothing in this class rejects
     * a value outside the listed three.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, allowableValues = "[UNKNOWN,APPX,PSX]", description = "Where the Order Number comes from")
    private String origin;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Remarks")
    private String remarks;
}
