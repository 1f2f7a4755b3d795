/*
 * Drives PSX notification for customers, project teams, users, entities and stages. Five methods,
 * each on its own fixed-delay schedule from one shared property, ask PsxSyncRoute for the next
 * item of their kind, log the response if one came back and return true. Each invocation runs in
 * its own transaction, so a failure in one kind does not roll back another. A heartbeat method
 * logs on the shared heartbeat cron.
 */
package de.minerel.erp.service.service.job;

import de.minerel.erp.service.model.external.psx.ExtPsxNotifyResponse;
import de.minerel.erp.service.service.route.PsxSyncRoute;

import java.sql.Date;
import java.time.Clock;
import java.time.Instant;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.transaction.annotation.Transactional;

@RequiredArgsConstructor
public class DirtyPsxNotifyJob {

    private static final Logger log = LogManager.getLogger(DirtyPsxNotifyJob.class);

    private final PsxSyncRoute psxSyncRoute;

    /**
     * An empty Optional means nothing is logged for this run, yet the method still returns true,
     * so its result never tells whether a customer was processed.
     */
    @Scheduled(initialDelayString = "${scheduler.psx.dirty.processing.ms}", fixedDelayString = "${scheduler.psx.dirty.processing.ms}")
    @Transactional(readOnly = false)
    public boolean triggerCustomer() {
        log.debug("Triggering Dirty Customer PSX-Notify");
        Optional<ExtPsxNotifyResponse> psxNotifyResponse = psxSyncRoute.processNextCustomer();
        psxNotifyResponse.ifPresent(notifyResponse -> log.info("Customer notified: {}", notifyResponse));
        return true;
    }

    /**
     * Works the same way as triggerCustomer, for project teams. All five methods share the delay
     * property, so changing it changes the pace of every kind at once.
     */
    @Scheduled(initialDelayString = "${scheduler.psx.dirty.processing.ms}", fixedDelayString = "${scheduler.psx.dirty.processing.ms}")
    @Transactional(readOnly = false)
    public boolean triggerProjectTeam() {
        log.debug("Triggering Dirty Project Team PSX-Notify");
        Optional<ExtPsxNotifyResponse> psxNotifyResponse = psxSyncRoute.processNextProjectTeam();
        psxNotifyResponse.ifPresent(notifyResponse -> log.info("Project Team notified: {}", notifyResponse));
        return true;
    }

    @Scheduled(initialDelayString = "${scheduler.psx.dirty.processing.ms}", fixedDelayString = "${scheduler.psx.dirty.processing.ms}")
    @Transactional(readOnly = false)
    public boolean triggerUser() {
        log.debug("Triggering Dirty User PSX-Notify");
        Optional<ExtPsxNotifyResponse> psxNotifyResponse = psxSyncRoute.processNextUser();
        psxNotifyResponse.ifPresent(notifyResponse -> log.info("User notified: {}", notifyResponse));
        return true;
    }

    @Scheduled(initialDelayString = "${scheduler.psx.dirty.processing.ms}", fixedDelayString = "${scheduler.psx.dirty.processing.ms}")
    @Transactional(readOnly = false)
    public boolean triggerEntity() {
        log.debug("Triggering Dirty Entity PSX-Notify");
        Optional<ExtPsxNotifyResponse> psxNotifyResponse = psxSyncRoute.processNextEntity();
        psxNotifyResponse.ifPresent(notifyResponse -> log.info("Entity notified: {}", notifyResponse));
        return true;
    }

    /**
     * The debug line here reads Triggering Dirty Stage Refresh, the same text
     * DirtySearchIndexRefreshJob logs, so only the logger name separates the two in logs.
     */
    @Scheduled(initialDelayString = "${scheduler.psx.dirty.processing.ms}", fixedDelayString = "${scheduler.psx.dirty.processing.ms}")
    @Transactional(readOnly = false)
    public boolean triggerStage() {
        log.debug("Triggering Dirty Stage Refresh");
        Optional<ExtPsxNotifyResponse> psxNotifyResponse = psxSyncRoute.processNextStage();
        psxNotifyResponse.ifPresent(notifyResponse -> log.info("Stage notified: {}", notifyResponse));
        return true;
    }

    /**
     * Only logs, outside any transaction, on the cron shared with the other jobs' heartbeats.
     */
    @Scheduled(cron = "${scheduler.heartbeat.cron}")
    public void schedulerHeartbeat() {
        log.info("PSX Notify Heartbeat at {}", Date.from(Instant.now(Clock.systemUTC())));
    }

}
