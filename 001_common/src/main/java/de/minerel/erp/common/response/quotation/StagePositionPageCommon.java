/*
 * Wraps one page of stage positions in the generic PageCommon container, passing page index, size,
 * page count, element total and items unchanged.
 */
package de.minerel.erp.common.response.quotation;

import de.lanneria.common.response.PageCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * StagePositionPageCommon -> Paged List of StagePositions (offered positions in a stage)
 */
@Schema(allOf = PageCommon.class, description = "Paged List of QStage.Position")
public class StagePositionPageCommon extends PageCommon<StagePositionCommon> {
    /**
     * Private, so outside code can reach it only through reflection.
     */
    private StagePositionPageCommon() {
        super();
    }

    public StagePositionPageCommon(int page, int size, int totalPages, long totalElements, List<StagePositionCommon> items) {
        super(page, size, totalPages, totalElements, items);
    }
}
