package de.minerel.erp.service.service.handler;

import com.google.common.collect.Iterables;

import de.minerel.erp.service.model.jpa.queue.EQueueItemType;
import de.minerel.erp.service.model.jpa.queue.EReferenceType;
import de.minerel.erp.service.model.jpa.queue.QueueItem;

import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

/**
 * <p>
 * QueueService interface.
 */
public interface QueueService {

    /**
     * <p>
     * updated.
     *
     * @param referenceType a {@link EReferenceType} object
     * @param referenceId   a {@link Long} object
     * @return a {@link QueueItem} object
     */
    @Nonnull
    default QueueItem updated(@NonNull final EReferenceType referenceType, @NonNull final Long referenceId) {
        // Goes through put, not append, with the UPDATED type.
        return this.put(EQueueItemType.UPDATED,
            referenceType,
            referenceId);
    }

    /**
     * <p>
     * deleted.
     *
     * @param referenceType a {@link EReferenceType} object
     * @param referenceId   a {@link Long} object
     * @return a {@link QueueItem} object
     */
    @Nonnull
    default QueueItem deleted(@NonNull final EReferenceType referenceType, @NonNull final Long referenceId) {
        // Goes through put, not append, with the DELETED type.
        return this.put(EQueueItemType.DELETED,
            referenceType,
            referenceId);
    }

    /**
     * <p>
     * append.
     *
     * @param queueItemType     a {@link EQueueItemType} object
     * @param referenceType     a {@link EReferenceType} object
     * @param referenceEntityId a {@link Long} object
     * @return a {@link QueueItem} object
     */
    @Nonnull
    QueueItem append(
        @NonNull final EQueueItemType queueItemType,
        @NonNull final EReferenceType referenceType,
        @NonNull final Long referenceEntityId);

    /**
     * <p>
     * put.
     *
     * @param queueItemType     a {@link EQueueItemType} object
     * @param referenceType     a {@link EReferenceType} object
     * @param referenceEntityId a {@link Long} object
     * @return a {@link QueueItem} object
     */
    @Nonnull
    QueueItem put(
        @NonNull final EQueueItemType queueItemType,
        @NonNull final EReferenceType referenceType,
        @NonNull final Long referenceEntityId);

    /**
     * <p>
     * pull.
     *
     * @return a {@link Optional} object
     */
    @Nonnull
    default Optional<QueueItem> pull() {

        // Asks for one item; the result is only taken when exactly one came back.
        final Iterable<QueueItem> queueItems = this.pull(1);

        // Anything other than exactly one item, including none or more than one, gives an empty
        // Optional.
        if (1 == Iterables.size(queueItems)) {
            return Optional.of(Iterables.get(queueItems,
                0));
        } else {
            return Optional.empty();
        }
    }

    /**
     * <p>
     * pull.
     *
     * @param count a int
     * @return a {@link Iterable} object
     */
    @Nonnull
    Iterable<QueueItem> pull(final int count);

    /**
     * <p>
     * processed.
     *
     * @param queueItem a {@link QueueItem} object
     */
    void processed(@NonNull final QueueItem queueItem);

    /**
     * <p>
     * processed.
     *
     * @param queueItems a {@link Iterable} object
     */
    void processed(@NonNull final Iterable<QueueItem> queueItems);

    /**
     * <p>
     * failure.
     *
     * @param queueItem a {@link QueueItem} object
     */
    void failure(@NonNull final QueueItem queueItem);
}
