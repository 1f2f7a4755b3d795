/*
 * One order number of a stage in an update; @EqualsAndHashCode with callSuper = false makes equals
 * and hashCode ignore the fields inherited from UpdateItem.
 */
package de.minerel.erp.common.request.quotation;

import de.minerel.erp.common.request.UpdateItem;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Size;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
@Schema(description = "An Order Number of a QStage")
public class StageOrderNumberUpdateItem extends UpdateItem {

    @Schema(description = "Id of the Order Number, null for a new one")
    private Long id;

    /**
     * allowableValues only documents the origins; any string passes validation here.
     */
    @Schema(allowableValues = "[UNKNOWN,APPX,PSX]", description = "Where the Order Number comes from; only APPX entries are stored")
    private String origin;

    @Size(max = 250)
    private String orderNumber;

    @Size(max = 4000)
    private String remarks;
}
