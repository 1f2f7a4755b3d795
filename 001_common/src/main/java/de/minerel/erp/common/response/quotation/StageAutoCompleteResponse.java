/*
 * List response of QStage autocomplete items. Lombok keeps its no-args constructor private, so
 * outside code must pass size and items.
 */
package de.minerel.erp.common.response.quotation;

import de.lanneria.common.response.ListCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
@Schema(allOf = ListCommon.class, description = "QStage AutoComplete Items")
public class StageAutoCompleteResponse extends ListCommon<StageAutoCompleteItemCommon> {

    /**
     * Forwards both arguments to ListCommon unchanged.
     */
    public StageAutoCompleteResponse(final int size, final List<StageAutoCompleteItemCommon> items) {
        super(size, items);
    }
}
