package de.minerel.erp.common.request.measurement;

import de.minerel.erp.common.request.UpdateItem;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;

/**
 * Fields of a measurement position that every position modification carries.
 */
@Getter
@Setter
public abstract class MeasurementPositionModificationItem extends UpdateItem {

    /**
     * Nullable wrapper; the transposed-view sequence lives in the update item instead.
     */
    @Schema(description = "Sequence Number of the Position in the standard View", example = "1")
    private Integer sequenceNumberMeasurementStandard;

}
