/*
 * Starts one background thread per index that keeps each SearcherManager refreshed from its
 * IndexWriter, and interrupts them when the context shuts down. The writers and managers are the
 * beans from LuceneConfiguration; each thread pairs a writer with the manager built on it. The
 * threads start in postConstruct once injection is done.
 */
package de.minerel.erp.service.configuration.search;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.util.Objects;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.search.ControlledRealTimeReopenThread;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.SearcherManager;
import org.springframework.context.annotation.Configuration;

@Configuration
public class LuceneRealTimeThreadConfiguration
{
    private static final Logger log = LogManager.getLogger(LuceneRealTimeThreadConfiguration.class);
    private final IndexWriter indexWriter;
    private final SearcherManager searcherManager;

    private final IndexWriter spellcheckWriter;
    private final SearcherManager searcherSpellcheckManager;

    /**
     * Set in postConstruct; until then they are null, which destroy allows for.
     */
    private ControlledRealTimeReopenThread<IndexSearcher> NRT_SEARCH_THREAD;
    private ControlledRealTimeReopenThread<IndexSearcher> NRT_SPELLCHECK_THREAD;

    @PostConstruct
    private void postConstruct() throws IOException
    {
        // Targets at most 1.0 s staleness in normal running and 0.1 s when a caller waits for a
        // given generation.
        NRT_SEARCH_THREAD = new ControlledRealTimeReopenThread(
                this.indexWriter,
                this.searcherManager,
                1.0,
                0.1);
        NRT_SEARCH_THREAD.setName("NRT Search Thread");
        // Two above the creating thread's priority, capped at MAX_PRIORITY: 5 gives 7, 9 gives 10.
        NRT_SEARCH_THREAD.setPriority(Math.min(Thread.currentThread().getPriority() + 2, Thread.MAX_PRIORITY));
        // Daemon threads do not keep the JVM alive when it shuts down.
        NRT_SEARCH_THREAD.setDaemon(true);
        NRT_SEARCH_THREAD.start();


        NRT_SPELLCHECK_THREAD = new ControlledRealTimeReopenThread(
                this.spellcheckWriter,
                this.searcherSpellcheckManager,
                1.0,
                0.1);
        NRT_SPELLCHECK_THREAD.setName("Spellcheck Search Thread");
        NRT_SPELLCHECK_THREAD.setPriority(Math.min(Thread.currentThread().getPriority() + 2, Thread.MAX_PRIORITY));
        NRT_SPELLCHECK_THREAD.setDaemon(true);
        NRT_SPELLCHECK_THREAD.start();
    }

    @PreDestroy
    public void destroy()
    {
        // Skips a thread that was never created or that already has its interrupt flag set.
        Stream.of(NRT_SEARCH_THREAD, NRT_SPELLCHECK_THREAD)
                .filter(Objects::nonNull)
                .filter(item -> !item.isInterrupted())
                .forEach(Thread::interrupt);
    }

    public LuceneRealTimeThreadConfiguration(
            final IndexWriter indexWriter,
            final SearcherManager searcherManager,
            final IndexWriter spellcheckWriter,
            final SearcherManager searcherSpellcheckManager)
    {
        this.indexWriter = indexWriter;
        this.searcherManager = searcherManager;
        this.spellcheckWriter = spellcheckWriter;
        this.searcherSpellcheckManager = searcherSpellcheckManager;
    }
}
