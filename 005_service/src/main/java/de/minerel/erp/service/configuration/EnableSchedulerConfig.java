/*
 * Registers the scheduled job beans of the service, each wrapping the route it delegates to, and
 * switches on Spring's @Scheduled processing. All of it loads only when the property
 * scheduler.enabled equals "true". If the property is absent or has any other value, neither the
 * scan nor any of these beans is created. The class also scans the job package for components,
 * leaving out @Configuration classes found there. Spring resolves each route parameter from the
 * context, so every route bean named below must exist when the scheduler is on.
 */
package de.minerel.erp.service.configuration;

import de.minerel.erp.service.service.job.CloseStageJob;
import de.minerel.erp.service.service.job.DirtyInvoiceDMSRefreshJob;
import de.minerel.erp.service.service.job.DirtyInvoiceStoreRefreshJob;
import de.minerel.erp.service.service.job.DirtyPsxNotifyJob;
import de.minerel.erp.service.service.job.DirtySharepointSyncRefreshJob;
import de.minerel.erp.service.service.job.DisableUserJob;
import de.minerel.erp.service.service.job.QueueProcessingJob;
import de.minerel.erp.service.service.job.StagePropagationJob;
import de.minerel.erp.service.service.route.InvoiceRoute;
import de.minerel.erp.service.service.route.PsxSyncRoute;
import de.minerel.erp.service.service.route.QueueRoute;
import de.minerel.erp.service.service.route.SharepointRoute;
import de.minerel.erp.service.service.route.StageRoute;
import de.minerel.erp.service.service.route.StagePropagationRoute;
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
 * <h1>EnableSchedulerConfig</h1>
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
public class EnableSchedulerConfig
{

    private static final Logger log = LogManager.getLogger( EnableSchedulerConfig.class );

    // Lombok's @NonNull makes each factory method throw NullPointerException on a null route
    // before the job is constructed.
    @Bean
    public StagePropagationJob stagePropagationJob(@NonNull final StagePropagationRoute route)
    {
        return new StagePropagationJob( route );
    }

    // This job and the next one are both built from whatever InvoiceRoute the context injects, so
    // a change to that route affects both refresh jobs.
    @Bean
    public DirtyInvoiceDMSRefreshJob dirtyInvoiceDMSRefreshJob(@NonNull final InvoiceRoute invoiceRoute)
    {
        return new DirtyInvoiceDMSRefreshJob( invoiceRoute );
    }

    @Bean
    public DirtyInvoiceStoreRefreshJob dirtyInvoiceStoreRefreshJob(@NonNull final InvoiceRoute invoiceRoute)
    {
        return new DirtyInvoiceStoreRefreshJob( invoiceRoute );
    }

    @Bean
    public QueueProcessingJob queueProcessingJob(@NonNull final QueueRoute queueRoute)
    {
        return new QueueProcessingJob( queueRoute );
    }

    // EnableUserDisableConfig declares a bean method with this same name, disableUserJob, under
    // the same scheduler.enabled condition.
    @Bean
    public DisableUserJob disableUserJob(@NonNull final UserRoute userRoute)
    {
        return new DisableUserJob( userRoute );
    }

    @Bean
    public DirtySharepointSyncRefreshJob dirtySharepointSyncRefreshJob(@NonNull final SharepointRoute sharepointRoute)
    {
        return new DirtySharepointSyncRefreshJob( sharepointRoute );
    }

    @Bean
    public CloseStageJob closeStageJob(@NonNull final StageRoute stageRoute)
    {
        return new CloseStageJob( stageRoute );
    }

    // The bean name is taken from the method name, here dirtyPsxNotifyJob, as for every method in
    // this class.
    @Bean
    public DirtyPsxNotifyJob dirtyPsxNotifyJob(@NonNull final PsxSyncRoute psxSyncRoute)
    {
        return new DirtyPsxNotifyJob( psxSyncRoute );
    }
}
