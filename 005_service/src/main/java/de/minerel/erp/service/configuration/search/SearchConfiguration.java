/*
 * Holds the search settings read from properties; Lombok generates getters, setters and the
 * toString that the log lines print. No property here has a default, so a missing one stops the
 * bean from being created.
 */
package de.minerel.erp.service.configuration.search;

import jakarta.annotation.PostConstruct;

import lombok.Data;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

@Configuration
@Data
public class SearchConfiguration implements InitializingBean
{
    private static final Logger log = LogManager.getLogger(SearchConfiguration.class);

    /**
     * Root folder; LuceneConfiguration puts the "index" and "spellcheck" folders under it.
     */
    @Value("${lucene.local.file.storage.folder}")
    private String localFileStorageFolder;

    /**
     * true opens both indexes in CREATE mode, discarding their existing contents at start.
     */
    @Value("${lucene.index.recreate.onstart}")
    private boolean luceneIndexRecreate;

    @Value("${lucene.index.nrt.blocking}")
    private boolean blockingRefresh;

    @Value("${search.indexer.immediate.commit.enabled}")
    private boolean searchIndexerImmediateCommitEnabled;

    @Value("${search.stemming.enabled}")
    private boolean enabledStem;

    @Override
    public void afterPropertiesSet()
    {
        log.info("SearchConfiguration loaded: {}", this);
    }

    @PostConstruct
    public void postConstruct()
    {
        log.info("Loaded SearchConfiguration: {}", this);
    }
}
