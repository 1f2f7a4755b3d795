/*
 * List response of order-number autocomplete items for a QStage. Lombok makes its no-args
 * constructor private, so outside code builds it only from size and items.
 */
package de.minerel.erp.common.response.quotation;

import de.lanneria.common.response.ListCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
@Schema(allOf = ListCommon.class, description = "Order Number AutoComplete Items of a QStage")
public class StageOrderNumberAutoCompleteResponse extends ListCommon<StageOrderNumberAutoCompleteItemCommon> {

    /**
     * No check that size matches the list.
     */
    public StageOrderNumberAutoCompleteResponse(final int size, final List<StageOrderNumberAutoCompleteItemCommon> items) {
        super(size, items);
    }
}
