/*
 * List response of QEntity autocomplete items. Lombok makes its no-args constructor private, so
 * outside code must pass size and items.
 */
package de.minerel.erp.common.response.quotation;

import de.lanneria.common.response.ListCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
@Schema(allOf = ListCommon.class, description = "QEntity AutoComplete Items")
public class QEntityAutoCompleteResponse extends ListCommon<QEntityAutoCompleteItemCommon> {

    /**
     * Hands both values to ListCommon unchanged.
     */
    public QEntityAutoCompleteResponse(final int size, final List<QEntityAutoCompleteItemCommon> items) {
        super(size, items);
    }
}
