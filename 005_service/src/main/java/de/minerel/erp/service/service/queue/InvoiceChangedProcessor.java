/*
 * Claims invoice queue items and reports each one as handled without calling any other service;
 * the switch groups the three change types but runs nothing for them.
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
public class InvoiceChangedProcessor
    implements QueueProcessor
{

    private static final Logger log = LogManager.getLogger(InvoiceChangedProcessor.class);

    @Override
    @Nonnull
    public EReferenceType referenceType()
    {
        return EReferenceType.INVOICE;
    }

    @Override
    public boolean process(@NonNull final QueueItem queueItem)
    {
        // The only false result comes from an exception, for example a null item type making the
        // switch throw a NullPointerException, which is logged and swallowed here.
        try
        {
            queueItem.getReferenceId();
            queueItem.getReferenceType();

            final EQueueItemType queueItemType = queueItem.getQueueItemType();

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
