/*
 * Pushes invoices to the store through InvoiceRoute on a fixed delay, and logs a separate
 * heartbeat on the shared heartbeat cron.
 */
package de.minerel.erp.service.service.job;

import de.minerel.erp.service.service.route.InvoiceRoute;

import java.sql.Date;
import java.time.Clock;
import java.time.Instant;

import lombok.RequiredArgsConstructor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.transaction.annotation.Transactional;

@RequiredArgsConstructor
public class DirtyInvoiceStoreRefreshJob {

    private static final Logger log = LogManager.getLogger(DirtyInvoiceStoreRefreshJob.class);

    private final InvoiceRoute route;

    /**
     * Initial and fixed delay read one property: a value of 30000 gives a first run 30 s after
     * startup and each next run 30 s after the previous one ends. The result of pushToStore is
     * returned, but the scheduler discards it.
     */
    @Scheduled(initialDelayString = "${scheduler.store.exporter.dirty.processing.ms}", fixedDelayString = "${scheduler.store.exporter.dirty.processing.ms}")
    @Transactional(readOnly = false)
    public boolean trigger() {
        log.debug("Triggering Dirty Invoice Store Refresh");
        return route.pushToStore();
    }

    @Scheduled(cron = "${scheduler.heartbeat.cron}")
    public void schedulerHeartbeat() {
        log.info("Invoice Store Heartbeat at {}", Date.from(Instant.now(Clock.systemUTC())));
    }

}
