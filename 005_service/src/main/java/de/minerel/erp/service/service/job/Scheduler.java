/*
 * Only logs a heartbeat on the cron in scheduler.heartbeat.cron, with no route or job work
 * attached, so its line shows the scheduler is alive apart from any job.
 */
package de.minerel.erp.service.service.job;

import java.sql.Date;
import java.time.Clock;
import java.time.Instant;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class Scheduler {

    private static final Logger log = LogManager.getLogger(Scheduler.class);

    @Scheduled(cron = "${scheduler.heartbeat.cron}")
    public void schedulerHeartbeat() {
        log.info("Scheduler Heartbeat at {}", Date.from(Instant.now(Clock.systemUTC())));
    }

}
