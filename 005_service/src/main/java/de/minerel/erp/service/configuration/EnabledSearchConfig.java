/*
 * Imports the Lucene, real-time thread, index commit and search configurations into the context
 * and enables @Scheduled processing regardless of any property. Only the search index refresh job
 * depends on scheduler.enabled being "true". That job receives one search route per entity kind,
 * so Spring must find all seven route beans for it to be created. The UserService is taken through
 * the constructor and exposed by a getter.
 */
package de.minerel.erp.service.configuration;

import de.minerel.erp.service.configuration.search.IndexCommitConfig;
import de.minerel.erp.service.configuration.search.LuceneConfiguration;
import de.minerel.erp.service.configuration.search.LuceneRealTimeThreadConfiguration;
import de.minerel.erp.service.configuration.search.SearchConfiguration;
import de.minerel.erp.service.service.job.DirtySearchIndexRefreshJob;
import de.minerel.erp.service.service.route.impl.CustomerSearchRoute;
import de.minerel.erp.service.service.route.impl.EntitySearchRoute;
import de.minerel.erp.service.service.route.impl.InvoiceSearchRoute;
import de.minerel.erp.service.service.route.impl.MeasurementSearchRoute;
import de.minerel.erp.service.service.route.impl.StageSearchRoute;
import de.minerel.erp.service.service.route.impl.SubProjectSearchRoute;
import de.minerel.erp.service.service.route.impl.UserSearchRoute;
import de.minerel.erp.service.service.security.UserService;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * <h1>EnabledSearchConfig</h1>
 *
 */
@Configuration
@EnableScheduling
@SuppressWarnings({"MethodCanBeStatic", "unused"})
@Import({
        // Components
        LuceneConfiguration.class,
        LuceneRealTimeThreadConfiguration.class,
        IndexCommitConfig.class,

        // Services
        SearchConfiguration.class
})
public class EnabledSearchConfig
{

    private static final Logger log = LogManager.getLogger( EnabledSearchConfig.class );
    private final UserService userService;

    // Spring injects the UserService through this single constructor; the suppression only
    // silences an IDE inspection about the injection point.
    @SuppressWarnings("SpringJavaInjectionPointsAutowiringInspection")
    public EnabledSearchConfig(final UserService userService)
    {
        this.userService = userService;
    }

    // The bean name comes from the method name, so this job is registered as
    // dirtyMeasurementRefreshJob even though it returns a DirtySearchIndexRefreshJob, and lookups
    // by name must use that name. A null route makes Lombok's check throw NullPointerException
    // before the job is built.
    @ConditionalOnProperty(value = "scheduler.enabled", havingValue = "true")
    @Bean
    public DirtySearchIndexRefreshJob dirtyMeasurementRefreshJob(@NonNull final CustomerSearchRoute customerSearchRoute,
            @NonNull final EntitySearchRoute entitySearchRoute,
            @NonNull final InvoiceSearchRoute invoiceSearchRoute,
            @NonNull final MeasurementSearchRoute measurementSearchRoute,
            @NonNull final StageSearchRoute stageSearchRoute,
            @NonNull final SubProjectSearchRoute subProjectSearchRoute,
            @NonNull final UserSearchRoute userSearchRoute)
    {
        // The seven routes are handed over positionally in the order customer, entity, invoice,
        // measurement, stage, sub-project, user.
        return new DirtySearchIndexRefreshJob( customerSearchRoute,
                entitySearchRoute,
                invoiceSearchRoute,
                measurementSearchRoute,
                stageSearchRoute,
                subProjectSearchRoute,
                userSearchRoute
        );
    }


    public UserService getUserService()
    {
        return userService;
    }

}
