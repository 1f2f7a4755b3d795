/*
 * Forwards user queue items to Q1 through UserRoute, guarded by a flag in Q1Config. process sends
 * created, updated and deleted items to notifyQ1 and accepts any other type with true, while
 * notifyQ1 decides whether a push happens.
 */
package de.minerel.erp.service.service.queue;

import de.minerel.erp.service.configuration.Q1Config;
import de.minerel.erp.service.model.jpa.queue.EQueueItemType;
import de.minerel.erp.service.model.jpa.queue.EReferenceType;
import de.minerel.erp.service.model.jpa.queue.QueueItem;
import de.minerel.erp.service.service.route.UserRoute;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
public class PushUserToTargetItemProcessor
        implements QueueProcessor
{

    private static final Logger    log = LogManager.getLogger(PushUserToTargetItemProcessor.class);
    private final        Q1Config  q1Config;
    private final        UserRoute userRoute;

    public PushUserToTargetItemProcessor(final Q1Config q1Config, final UserRoute userRoute)
    {
        this.q1Config = q1Config;
        this.userRoute = userRoute;
    }

    @Override
    @Nonnull
    public EReferenceType referenceType()
    {
        return EReferenceType.USER;
    }

    @Override
    public boolean process(@NonNull final QueueItem item)
    {
        // notifyQ1 runs inside this try, so exceptions from the config check or the push are
        // logged here and turned into false.
        try
        {
            final EQueueItemType queueItemType = item.getQueueItemType();

            switch (queueItemType)
            {
                case CREATED:
                case UPDATED:
                case DELETED:
                    return this.notifyQ1(item);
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

    /**
     * When employee push is enabled, the result of pushToQ1 for the item's reference id is
     * returned; when it is disabled, the item is reported as handled with true and nothing is
     * sent. The flag is read anew for each item rather than once at construction.
     */
    private boolean notifyQ1(@NonNull final QueueItem queueItem)
    {
        final Long          referenceId    = queueItem.getReferenceId();
        queueItem.getReferenceType();
        queueItem.getQueueItemType();

        final boolean qSys1NotificationsEnabled = this.q1Config.isEmployeePushEnabled();

        if (qSys1NotificationsEnabled)
        {
            return this.userRoute.pushToQ1(referenceId);
        }

        return true;
    }

}
