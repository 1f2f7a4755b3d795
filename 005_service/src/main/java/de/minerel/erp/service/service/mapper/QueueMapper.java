/*
 * Converts persisted queue items into transfer objects, either one at a time or as a list together
 * with the size the caller asked for. Enum fields are sent as their constant names.
 */
package de.minerel.erp.service.service.mapper;

import com.google.common.collect.ImmutableList;

import de.lanneria.common.helper.IterableHelper;
import de.minerel.erp.common.response.queue.QueueItemCommon;
import de.minerel.erp.common.response.queue.QueueItemListCommon;
import de.minerel.erp.service.model.jpa.queue.QueueItem;

import java.util.List;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.springframework.stereotype.Service;

@Service
public class QueueMapper {

  @Nonnull
  public QueueItemListCommon map(final int requestedSize, @NonNull final Iterable<QueueItem> queueItems) {
    // The items are copied into an immutable list in input order, and a null element would make
    // the copy throw.
    final List<QueueItemCommon> queueItemsCommon = ImmutableList.copyOf(
      IterableHelper.stream(queueItems)
        .map(this::map)
        .iterator()
    );
    // The requested size is passed through unchanged and is not compared with how many items were
    // actually mapped.
    return new QueueItemListCommon(requestedSize, queueItemsCommon);
  }

  @Nonnull
  public QueueItemCommon map(@NonNull final QueueItem queueItem) {
    final QueueItemCommon queueItemCommon = new QueueItemCommon();
    queueItemCommon.setId(queueItem.getId());
    // Both enum fields must be non-null, since calling `name()` on a null value throws.
    queueItemCommon.setQueueItemType(queueItem.getQueueItemType().name());
    queueItemCommon.setReferenceType(queueItem.getReferenceType().name());
    queueItemCommon.setReferenceId(queueItem.getReferenceId());
    return queueItemCommon;
  }
}
