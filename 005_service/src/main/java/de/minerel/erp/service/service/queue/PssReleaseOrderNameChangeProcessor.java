/*
 * Processes PSS release order queue items, where only updates have an effect: their reference id
 * goes to MeasurementRoute and its boolean becomes the result. Created, deleted and any other item
 * types are acknowledged with true and nothing else happens.
 */
package de.minerel.erp.service.service.queue;

import de.minerel.erp.service.model.jpa.queue.EQueueItemType;
import de.minerel.erp.service.model.jpa.queue.EReferenceType;
import de.minerel.erp.service.model.jpa.queue.QueueItem;
import de.minerel.erp.service.service.route.MeasurementRoute;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
public class PssReleaseOrderNameChangeProcessor
        implements QueueProcessor
{

    private static final Logger            log = LogManager.getLogger(PssReleaseOrderNameChangeProcessor.class);
    private final        MeasurementRoute  measurementRoute;

    public PssReleaseOrderNameChangeProcessor(final MeasurementRoute measurementRoute)
    {
        this.measurementRoute = measurementRoute;
    }

    @Override
    @Nonnull
    public EReferenceType referenceType()
    {
        return EReferenceType.PSS_RELEASE_ORDER;
    }

    @Override
    public boolean process(@NonNull final QueueItem queueItem)
    {
        // Exceptions, including one raised by a null item type in the switch, are logged with
        // their stack trace and mapped to false.
        try
        {
            final Long          referenceId   = queueItem.getReferenceId();
            queueItem.getReferenceType();

            final EQueueItemType queueItemType = queueItem.getQueueItemType();

            switch (queueItemType)
            {
                case CREATED:
                    return true;
                case UPDATED:
                    // A false from the route is returned unchanged, so the item counts as not
                    // processed even though no exception occurred.
                    return this.measurementRoute.handlePssReleaseOrderUpdate(referenceId);
                case DELETED:
                    return true;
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
