/*
 * Declares processing the next queue item, reported as a boolean, and listing items with an int
 * limit.
 */
package de.minerel.erp.service.service.route;

import de.minerel.erp.common.response.queue.QueueItemListCommon;

import javax.annotation.Nonnull;

public interface QueueRoute {

    boolean processNextItem();

    @Nonnull
    QueueItemListCommon list(final int limit);

}
