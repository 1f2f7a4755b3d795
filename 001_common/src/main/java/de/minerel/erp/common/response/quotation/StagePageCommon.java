/*
 * Paged response for StageCommon items, handing the page number, page size, total pages, total
 * element count and items unchanged to PageCommon.
 */
package de.minerel.erp.common.response.quotation;

import de.lanneria.common.response.ListCommon;
import de.lanneria.common.response.PageCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema(allOf = ListCommon.class, description = "All details about the QEntity.QStages")
public class StagePageCommon extends PageCommon<StageCommon> {

    /**
     * Private, so outside code must use the full paging constructor.
     */
    private StagePageCommon() {
        super();
    }

    public StagePageCommon(final int page, final int size, final int totalPages, final long totalElements,
            final List<StageCommon> items) {
        super(page, size, totalPages, totalElements, items);
    }

}
