/*
 * List response of queue items. It hands size and items to ListCommon.
 */
package de.minerel.erp.common.response.queue;

import de.lanneria.common.response.ListCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema(allOf = ListCommon.class, description = "List of Queue Items")
public class QueueItemListCommon extends ListCommon<QueueItemCommon> {

    private QueueItemListCommon() {
        super();
    }

    /**
     * No check that size equals items.size().
     */
    public QueueItemListCommon(final int size, final List<QueueItemCommon> items) {
        super(size, items);
    }

}
