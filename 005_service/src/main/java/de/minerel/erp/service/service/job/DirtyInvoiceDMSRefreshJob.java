/*
 * Pushes invoices to the DMS through InvoiceRoute on a fixed delay, and logs a heartbeat on the
 * shared heartbeat cron.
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
public class DirtyInvoiceDMSRefreshJob {

    private static final Logger log = LogManager.getLogger(DirtyInvoiceDMSRefreshJob.class);

    private final InvoiceRoute route;

    /**
     * One property sets both the initial and the fixed delay, so the first push comes one period
     * after startup. Each later push starts that many milliseconds after the previous one
     * finishes, so runs never overlap, and pushToDMS runs inside one transaction.
     */
    @Scheduled(initialDelayString = "${scheduler.dms.exporter.dirty.processing.ms}", fixedDelayString = "${scheduler.dms.exporter.dirty.processing.ms}")
    @Transactional(readOnly = false)
    public boolean triggerDMS() {
        log.debug("Triggering Dirty Invoice DMS Refresh");
        return route.pushToDMS();
    }

    @Scheduled(cron = "${scheduler.heartbeat.cron}")
    public void schedulerHeartbeat() {
        log.info("Invoice DMS Heartbeat at {}", Date.from(Instant.now(Clock.systemUTC())));
    }

}
