/*
 * Commits and refreshes the search index through IndexService when trigger is called. It has no
 * schedule or transaction of its own, so the caller decides when this runs.
 */
package de.minerel.erp.service.service.job;

import de.minerel.erp.service.service.service.search.IndexService;

import lombok.RequiredArgsConstructor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class IndexCommitJob {

    private static final Logger log = LogManager.getLogger(IndexCommitJob.class);

    private final IndexService indexService;

    public void trigger() {
        log.debug("Triggering Index Commit and Refresh");
        indexService.commitAndRefreshIndex();
    }

}
