/*
 * Advances stage propagation by calling StagePropagationRoute.processNext on a fixed delay inside
 * a transaction, and logs a heartbeat on the shared cron.
 */
package de.minerel.erp.service.service.job;

import de.minerel.erp.service.service.route.StagePropagationRoute;

import java.sql.Date;
import java.time.Clock;
import java.time.Instant;

import lombok.RequiredArgsConstructor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.transaction.annotation.Transactional;

@RequiredArgsConstructor
public class StagePropagationJob {

    private static final Logger log = LogManager.getLogger(StagePropagationJob.class);

    private final StagePropagationRoute route;

    @Scheduled(initialDelayString = "${scheduler.stage.propagation.ms}", fixedDelayString = "${scheduler.stage.propagation.ms}")
    @Transactional(readOnly = false)
    public boolean trigger() {
        log.debug("Triggering Stage Propagation");
        // The result of processNext is not used and trigger always returns true, so the return
        // value cannot tell whether anything was propagated. A runtime exception rolls back the
        // transaction instead of producing false.
        route.processNext();
        return true;
    }

    @Scheduled(cron = "${scheduler.heartbeat.cron}")
    public void schedulerHeartbeat() {
        log.info("Stage Propagation Heartbeat at {}", Date.from(Instant.now(Clock.systemUTC())));
    }
}
