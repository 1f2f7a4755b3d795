/*
 * Contract for queue item handlers: referenceType names the kind of item handled, and process
 * reports whether the given item was processed successfully.
 */
package de.minerel.erp.service.service.queue;

import de.minerel.erp.service.model.jpa.queue.EReferenceType;
import de.minerel.erp.service.model.jpa.queue.QueueItem;

import javax.annotation.Nonnull;

import lombok.NonNull;

public interface QueueProcessor
{

    @Nonnull
    EReferenceType referenceType();

    boolean process(@NonNull final QueueItem queueItem);

}
