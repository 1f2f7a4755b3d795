/*
 * Declares the disableUserJob bean around the injected UserRoute and enables @Scheduled
 * processing, but only when scheduler.enabled equals "true". It repeats EnableSchedulerConfig's
 * scan of the job package, again excluding @Configuration classes. EnableSchedulerConfig also
 * declares a bean method of the same name under the same condition.
 */
package de.minerel.erp.service.configuration;

import de.minerel.erp.service.service.job.DisableUserJob;
import de.minerel.erp.service.service.route.UserRoute;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * <h1>EnableUserDisableConfig</h1>
 * <p>
 * Beans for @Scheduler annotation
 *
 */
@Configuration
@ConditionalOnProperty(value = "scheduler.enabled", havingValue = "true")
@EnableScheduling
@ComponentScan(
        basePackages = "de.minerel.erp.service.service.job",
        excludeFilters = @ComponentScan.Filter(Configuration.class)
)
@SuppressWarnings({"MethodCanBeStatic", "unused"})
public class EnableUserDisableConfig
{

    private static final Logger log = LogManager.getLogger( EnableUserDisableConfig.class );



    // Lombok's @NonNull turns a null UserRoute into a NullPointerException before the job is
    // created.
    @Bean
    public DisableUserJob disableUserJob(@NonNull final UserRoute userRoute)
    {
        return new DisableUserJob( userRoute );
    }

}
