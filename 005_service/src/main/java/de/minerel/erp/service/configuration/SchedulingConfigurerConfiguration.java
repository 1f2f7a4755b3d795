package de.minerel.erp.service.configuration;

import lombok.NonNull;

import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;

/**
 * Runs the scheduled jobs on a pool of threads, so one long job does not hold back the others.
 */
@Configuration
public class SchedulingConfigurerConfiguration implements SchedulingConfigurer {

    /**
     * At most ten scheduled jobs run at once; further due jobs wait for a free thread.
     */
    private static final int POOL_SIZE = 10;

    @Override
    public void configureTasks(@NonNull final ScheduledTaskRegistrar taskRegistrar) {
        final ThreadPoolTaskScheduler taskScheduler = new ThreadPoolTaskScheduler();
        taskScheduler.setPoolSize(POOL_SIZE);
        taskScheduler.setThreadNamePrefix("scheduler-");
        // Must run before the registrar uses the scheduler; until then no thread pool exists to
        // run jobs.
        taskScheduler.initialize();
        taskRegistrar.setTaskScheduler(taskScheduler);
    }
}
