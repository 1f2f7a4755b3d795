/*
 * Presents one page of history items in the PageCommon shape; other code must build it through the
 * five-argument constructor, because the no-arg one is private.
 */
package de.minerel.erp.common.response.history.v1;

import de.lanneria.common.response.PageCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema(allOf = PageCommon.class, description = "Paged List of History Items")
public class HistoryItemPageCommon extends PageCommon<HistoryItemCommon> {

    private HistoryItemPageCommon() {
        super();
    }

    /**
     * Values go to PageCommon as given.
     */
    public HistoryItemPageCommon(final int page, final int size, final int totalPages, final long totalElements,
            final List<HistoryItemCommon> items) {
        super(page, size, totalPages, totalElements, items);
    }

}
