/*
 * Closes stages on the cron in scheduler.stage.close.cron through StageRoute, and logs a heartbeat
 * on the shared heartbeat cron.
 */
package de.minerel.erp.service.service.job;

import de.minerel.erp.service.service.route.StageRoute;

import java.sql.Date;
import java.time.Clock;
import java.time.Instant;

import lombok.AllArgsConstructor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.transaction.annotation.Transactional;

@AllArgsConstructor
public class CloseStageJob {

    private static final Logger log = LogManager.getLogger(CloseStageJob.class);

    private final StageRoute route;

    /**
     * closeStages runs in one transaction, so a runtime exception rolls all its changes back; the
     * returned boolean goes only to direct callers, because the scheduler ignores it.
     */
    @Scheduled(cron = "${scheduler.stage.close.cron}")
    @Transactional
    public boolean trigger() {
        log.info("Triggering Closing Stages at: {}", Date.from(Instant.now(Clock.systemUTC())));
        return route.closeStages();
    }

    @Scheduled(cron = "${scheduler.heartbeat.cron}")
    public void schedulerHeartbeat() {
        log.info("Closing Stages Heartbeat at {}", Date.from(Instant.now(Clock.systemUTC())));
    }
}
