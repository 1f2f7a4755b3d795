/*
 * Claims measurement queue items and reports each as handled; the switch names the three change
 * types but none of them triggers any action, so every item whose type can be read yields true.
 */
package de.minerel.erp.service.service.queue;

import de.minerel.erp.service.model.jpa.queue.EQueueItemType;
import de.minerel.erp.service.model.jpa.queue.EReferenceType;
import de.minerel.erp.service.model.jpa.queue.QueueItem;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
public class PushMeasurementToTargetItemProcessor
    implements QueueProcessor
{

    private static final Logger log = LogManager.getLogger(PushMeasurementToTargetItemProcessor.class);

    @Override
    @Nonnull
    public EReferenceType referenceType()
    {
        return EReferenceType.MEASUREMENT;
    }

    @Override
    public boolean process(@NonNull final QueueItem item)
    {
        // A null item type makes the switch throw; that exception is logged with its stack trace
        // and the method returns false.
        try
        {
            final EQueueItemType queueItemType = item.getQueueItemType();

            switch (queueItemType)
            {
                case CREATED:
                case UPDATED:
                case DELETED:
                    break;
            }
            return true;
        }
        catch (Exception e)
        {
            log.error("Error Processing QueueItem, Error: {}", e.getMessage(), e);
        }
        return false;
    }

}
