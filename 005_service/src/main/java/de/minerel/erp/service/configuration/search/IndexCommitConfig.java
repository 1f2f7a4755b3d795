/*
 * Periodically triggers the index commit job, but only while the search configuration has
 * immediate commit turned off.
 */
package de.minerel.erp.service.configuration.search;

import de.minerel.erp.service.service.job.IndexCommitJob;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.scheduling.annotation.Scheduled;

@Configuration
@RequiredArgsConstructor
public class IndexCommitConfig
{
    @Lazy
    private final SearchConfiguration searchConfiguration;
    @Lazy
    private final IndexCommitJob      indexCommitJob;

    // every x milliseconds commit the index, unless immediate commit is enabled
    @Scheduled( initialDelayString = "${scheduler.search.indexer.commit.ms}",
                fixedDelayString = "${scheduler.search.indexer.commit.ms}" )
    public void triggerIndexCommitAndRefresh() {
        // With immediate commit enabled, each scheduled run does nothing. The fixed delay counts
        // from the end of the previous run, so a slow trigger postpones the next run instead of
        // overlapping it.
        if ( !searchConfiguration.isSearchIndexerImmediateCommitEnabled() ) {
            indexCommitJob.trigger();
        }
    }
}
