/*
 * Calls SharepointRoute.processNextCustomer on a fixed delay inside a transaction, and logs a
 * heartbeat on the shared heartbeat cron.
 */
package de.minerel.erp.service.service.job;

import de.minerel.erp.service.service.route.SharepointRoute;

import java.sql.Date;
import java.time.Clock;
import java.time.Instant;

import lombok.RequiredArgsConstructor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.transaction.annotation.Transactional;

@RequiredArgsConstructor
public class DirtySharepointSyncRefreshJob {

    private static final Logger log = LogManager.getLogger(DirtySharepointSyncRefreshJob.class);

    private final SharepointRoute sharepointRoute;

    /**
     * The delays are fixed here rather than read from properties: the first run comes 5000 ms
     * after startup, then each next run 1000 ms after the previous one finishes.
     */
    @Scheduled(initialDelayString = "5000", fixedDelayString = "1000")
    @Transactional(readOnly = false)
    public boolean triggerCustomer() {
        log.debug("Triggering Dirty Sharepoint Customer Sync");
        return sharepointRoute.processNextCustomer();
    }

    @Scheduled(cron = "${scheduler.heartbeat.cron}")
    public void schedulerHeartbeat() {
        log.info("Sharepoint Sync Heartbeat at {}", Date.from(Instant.now(Clock.systemUTC())));
    }
}
