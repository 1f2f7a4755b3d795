/*
 * Disables users on the cron in scheduler.user.disable.cron by calling UserRoute.disableUsers in
 * one transaction, and logs a heartbeat on the shared cron.
 */
package de.minerel.erp.service.service.job;

import de.minerel.erp.service.service.route.UserRoute;

import java.sql.Date;
import java.time.Clock;
import java.time.Instant;

import lombok.RequiredArgsConstructor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.transaction.annotation.Transactional;

@RequiredArgsConstructor
public class DisableUserJob {

    private static final Logger log = LogManager.getLogger(DisableUserJob.class);

    private final UserRoute route;

    @Scheduled(cron = "${scheduler.user.disable.cron}")
    @Transactional
    public boolean trigger() {
        // Logged at info so each cron run leaves a trace. The time is read from the UTC clock, but
        // Date's toString prints it in the JVM's default zone.
        log.info("Triggering Disable Users at: {}", Date.from(Instant.now(Clock.systemUTC())));
        return route.disableUsers();
    }

    @Scheduled(cron = "${scheduler.heartbeat.cron}")
    public void schedulerHeartbeat() {
        log.info("Disable Users Heartbeat at {}", Date.from(Instant.now(Clock.systemUTC())));
    }

}
