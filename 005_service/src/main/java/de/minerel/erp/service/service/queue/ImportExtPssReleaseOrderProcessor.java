/*
 * Handles queue items about external PSS release orders by passing each item's reference id to
 * PssRoute, choosing the route method by whether the item reports a creation, update or deletion.
 * The route's boolean becomes the processing result, and any other item type is reported as
 * success without touching the route.
 */
package de.minerel.erp.service.service.queue;

import de.minerel.erp.service.model.jpa.queue.EQueueItemType;
import de.minerel.erp.service.model.jpa.queue.EReferenceType;
import de.minerel.erp.service.model.jpa.queue.QueueItem;
import de.minerel.erp.service.service.route.PssRoute;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
public class ImportExtPssReleaseOrderProcessor
        implements QueueProcessor
{

    private static final Logger  log = LogManager.getLogger(ImportExtPssReleaseOrderProcessor.class);
    private final        PssRoute pssRoute;

    public ImportExtPssReleaseOrderProcessor(final PssRoute pssRoute)
    {
        this.pssRoute = pssRoute;
    }

    @Override
    @Nonnull
    public EReferenceType referenceType()
    {
        return EReferenceType.EXT_PSS_RELEASE_ORDER;
    }

    @Override
    public boolean process(@NonNull final QueueItem queueItem)
    {
        // Every exception, including the NullPointerException that a null item type causes in the
        // switch, is logged with its stack trace and turned into a false result instead of
        // reaching the caller.
        try
        {
            final Long          referenceId   = queueItem.getReferenceId();
            queueItem.getReferenceType();

            final EQueueItemType queueItemType = queueItem.getQueueItemType();

            switch (queueItemType)
            {
                case CREATED:
                    return this.pssRoute.handleCreated(referenceId);
                case UPDATED:
                    return this.pssRoute.handleUpdated(referenceId);
                case DELETED:
                    return this.pssRoute.handleDeleted(referenceId);
                default:
                    return true;
            }
        }
        catch (Exception e)
        {
            log.error("Error Processing QueueItem, Error: {}", e.getMessage(), e);
        }
        return false;
    }

}
