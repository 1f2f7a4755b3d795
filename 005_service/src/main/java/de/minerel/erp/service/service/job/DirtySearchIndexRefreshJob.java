/*
 * Keeps search indexes in step for seven kinds of records: each trigger method calls refresh on
 * its own search route and returns that route's boolean. All seven run on independent fixed-delay
 * schedules taken from one property. Each invocation runs in its own transaction, so a failure in
 * one kind's refresh rolls back only that kind. A heartbeat logs on the shared heartbeat cron.
 */
package de.minerel.erp.service.service.job;

import de.minerel.erp.service.service.route.impl.CustomerSearchRoute;
import de.minerel.erp.service.service.route.impl.EntitySearchRoute;
import de.minerel.erp.service.service.route.impl.InvoiceSearchRoute;
import de.minerel.erp.service.service.route.impl.MeasurementSearchRoute;
import de.minerel.erp.service.service.route.impl.StageSearchRoute;
import de.minerel.erp.service.service.route.impl.SubProjectSearchRoute;
import de.minerel.erp.service.service.route.impl.UserSearchRoute;

import java.sql.Date;
import java.time.Clock;
import java.time.Instant;

import lombok.RequiredArgsConstructor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.transaction.annotation.Transactional;

@RequiredArgsConstructor
public class DirtySearchIndexRefreshJob {

    private static final Logger log = LogManager.getLogger(DirtySearchIndexRefreshJob.class);

    /**
     * One route per indexed kind, and each field is used by exactly one trigger method, so adding
     * a kind means adding a new field plus a new scheduled method.
     */
    private final CustomerSearchRoute customerSearchRoute;
    private final EntitySearchRoute entitySearchRoute;
    private final InvoiceSearchRoute invoiceSearchRoute;
    private final MeasurementSearchRoute measurementSearchRoute;
    private final StageSearchRoute stageSearchRoute;
    private final SubProjectSearchRoute subProjectSearchRoute;
    private final UserSearchRoute userSearchRoute;

    /**
     * With the delay property at 10000, measurement refresh first runs 10 s after startup and then
     * 10 s after each run ends. A slow refresh stretches the interval rather than causing
     * overlapping runs.
     */
    @Scheduled(initialDelayString = "${scheduler.search.indexer.dirty.processing.ms}", fixedDelayString = "${scheduler.search.indexer.dirty.processing.ms}")
    @Transactional(readOnly = false)
    public boolean triggerMeasurement() {
        log.debug("Triggering Dirty Measurement Refresh");
        // The boolean from refresh is returned only for direct callers; the scheduler ignores it.
        return measurementSearchRoute.refresh();
    }

    @Scheduled(initialDelayString = "${scheduler.search.indexer.dirty.processing.ms}", fixedDelayString = "${scheduler.search.indexer.dirty.processing.ms}")
    @Transactional(readOnly = false)
    public boolean triggerCustomer() {
        log.debug("Triggering Dirty Customer Refresh");
        return customerSearchRoute.refresh();
    }

    @Scheduled(initialDelayString = "${scheduler.search.indexer.dirty.processing.ms}", fixedDelayString = "${scheduler.search.indexer.dirty.processing.ms}")
    @Transactional(readOnly = false)
    public boolean triggerEntity() {
        log.debug("Triggering Dirty Entity Refresh");
        return entitySearchRoute.refresh();
    }

    /**
     * This updates only the search index for invoices; the DMS and store pushes go through
     * InvoiceRoute in the invoice jobs.
     */
    @Scheduled(initialDelayString = "${scheduler.search.indexer.dirty.processing.ms}", fixedDelayString = "${scheduler.search.indexer.dirty.processing.ms}")
    @Transactional(readOnly = false)
    public boolean triggerInvoice() {
        log.debug("Triggering Dirty Invoice Refresh");
        return invoiceSearchRoute.refresh();
    }

    @Scheduled(initialDelayString = "${scheduler.search.indexer.dirty.processing.ms}", fixedDelayString = "${scheduler.search.indexer.dirty.processing.ms}")
    @Transactional(readOnly = false)
    public boolean triggerStage() {
        // This debug text matches the one in DirtyPsxNotifyJob.triggerStage, so the logger name is
        // what tells the two apart.
        log.debug("Triggering Dirty Stage Refresh");
        return stageSearchRoute.refresh();
    }

    @Scheduled(initialDelayString = "${scheduler.search.indexer.dirty.processing.ms}", fixedDelayString = "${scheduler.search.indexer.dirty.processing.ms}")
    @Transactional(readOnly = false)
    public boolean triggerSubProject() {
        log.debug("Triggering Dirty SubProject Refresh");
        return subProjectSearchRoute.refresh();
    }

    @Scheduled(initialDelayString = "${scheduler.search.indexer.dirty.processing.ms}", fixedDelayString = "${scheduler.search.indexer.dirty.processing.ms}")
    @Transactional(readOnly = false)
    public boolean triggerUser() {
        log.debug("Triggering Dirty User Refresh");
        return userSearchRoute.refresh();
    }

    /**
     * Only logs, outside any transaction, on the cron shared with the other jobs' heartbeats.
     */
    @Scheduled(cron = "${scheduler.heartbeat.cron}")
    public void schedulerHeartbeat() {
        log.info("Search Sync Heartbeat at {}", Date.from(Instant.now(Clock.systemUTC())));
    }
}
