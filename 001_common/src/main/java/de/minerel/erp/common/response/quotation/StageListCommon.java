/*
 * Typed list response for StageCommon items, passing the item count and list straight to
 * ListCommon.
 */
package de.minerel.erp.common.response.quotation;

import de.lanneria.common.response.ListCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema(allOf = ListCommon.class, description = "All details about the QEntity.QStages")
public class StageListCommon extends ListCommon<StageCommon> {

    /**
     * Private, so outside code must supply size and items.
     */
    private StageListCommon() {
        super();
    }

    public StageListCommon(final int size, final List<StageCommon> items) {
        super(size, items);
    }

}
