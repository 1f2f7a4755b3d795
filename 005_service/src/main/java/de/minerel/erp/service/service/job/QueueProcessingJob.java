/*
 * Processes queue items one call at a time on a fixed delay, times each call, and logs a heartbeat
 * on the shared cron.
 */
package de.minerel.erp.service.service.job;

import com.google.common.base.Stopwatch;

import de.minerel.erp.service.service.route.QueueRoute;

import java.sql.Date;
import java.time.Clock;
import java.time.Instant;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.transaction.annotation.Transactional;

@RequiredArgsConstructor
public class QueueProcessingJob {

    private static final Logger log = LogManager.getLogger(QueueProcessingJob.class);

    private final QueueRoute queueRoute;

    @Scheduled(initialDelayString = "${scheduler.queue.processing.ms}", fixedDelayString = "${scheduler.queue.processing.ms}")
    @Transactional(readOnly = false)
    public void trigger() {
        // The stopwatch measures only processNextItem. The transaction commits after the method
        // returns through the proxy, so commit time is not in the logged figure, and if
        // processNextItem throws, nothing is logged.
        Stopwatch stopwatch = Stopwatch.createStarted();
        queueRoute.processNextItem();
        long timeTakenInMS = stopwatch.stop().elapsed(TimeUnit.MILLISECONDS);
        log.debug("Queue Item Processed in {} msec", timeTakenInMS);
    }

    @Scheduled(cron = "${scheduler.heartbeat.cron}")
    public void schedulerHeartbeat() {
        log.info("Queue Processing Heartbeat at {}", Date.from(Instant.now(Clock.systemUTC())));
    }
}
