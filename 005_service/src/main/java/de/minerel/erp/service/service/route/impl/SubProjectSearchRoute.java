/*
 * Keeps the search index in step with sub projects of the SUB_PROJECT entry type.
 * SubProjectHandler reports whether dirty sub projects exist and hands out pages of them. Each sub
 * project is mapped to an index document by SubProjectSearchMapper and written through
 * IndexService. Finish marks the processed items as indexed. The batch refresh returns only sub
 * projects that were written without error, so if a caller passes that result to finish, failed
 * ones stay dirty for a later pass.
 */
package de.minerel.erp.service.service.route.impl;

import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Streams;

import de.minerel.erp.service.configuration.NodeConfig;
import de.minerel.erp.service.model.jpa.project.SubProject;
import de.minerel.erp.service.model.search.EIndexEntryType;
import de.minerel.erp.service.model.search.ESubProjectIndexField;
import de.minerel.erp.service.model.search.IndexDocument;
import de.minerel.erp.service.model.search.IndexResult;
import de.minerel.erp.service.service.handler.SubProjectHandler;
import de.minerel.erp.service.service.mapper.SubProjectSearchMapper;
import de.minerel.erp.service.service.mapper.search.InternalQueryHelper;
import de.minerel.erp.service.service.route.AbstractSyncable;
import de.minerel.erp.service.service.service.search.IndexService;

import java.io.IOException;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
public class SubProjectSearchRoute extends AbstractSyncable<SubProject>
{

    private static final Logger log = LogManager.getLogger(SubProjectSearchRoute.class);

    /**
     * Source of dirty sub projects and the place where indexed ones are marked.
     */
    private final SubProjectHandler       subProjectHandler;
    private final SubProjectSearchMapper  subProjectSearchMapper;
    private final IndexService            indexService;

    public SubProjectSearchRoute(@NonNull final NodeConfig nodeConfig,
                                 @NonNull final SubProjectHandler subProjectHandler,
                                 @NonNull final SubProjectSearchMapper subProjectSearchMapper,
                                 @NonNull final IndexService indexService)
    {
        super(nodeConfig);
        this.subProjectHandler = subProjectHandler;
        this.subProjectSearchMapper = subProjectSearchMapper;
        this.indexService = indexService;
    }

    @Nonnull
    @Override
    public EIndexEntryType indexEntryType()
    {
        // The mapper receives this constant on every write, so it decides which entry type each
        // document is stored under.
        return EIndexEntryType.SUB_PROJECT;
    }

    @Nonnull
    @Override
    public Iterable<SubProject> refresh(@NonNull final Iterable<SubProject> itemStream)
    {
        // Each sub project is refreshed on its own and only successes are collected: with inputs
        // A, B, C where B throws, the result is A and C, in input order.
        final ImmutableList.Builder<SubProject> entriesUpdatedBuilder = ImmutableList.builder();
        itemStream.forEach(i -> refresh(i).ifPresent(entriesUpdatedBuilder::add));

        return entriesUpdatedBuilder.build();
    }

    @Nonnull
    public Optional<SubProject> refresh(@NonNull final SubProject subProject)
    {
        // The numeric id is captured before the try so the error log can identify the failed sub
        // project.
        final Long entryId = subProject.getId();
        try
        {
            // The IndexResult is not inspected; reaching the next line means only that no
            // exception was thrown.
            index(subProject);

            log.debug("Refreshed Entity: {} in Index", subProject);
            return Optional.of(subProject);
        }
        catch (final Exception ioe)
        {
            log.error("Error Refreshing Index for EntryId: {}, Entry: {}", entryId, subProject, ioe);
            return Optional.empty();
        }
    }

    @Override
    public boolean dirty()
    {
        return this.subProjectHandler.dirty();
    }

    @Override
    @Nonnull
    public Iterable<SubProject> streamDirty(final int max)
    {
        // The max value caps the page size that the handler returns.
        return this.subProjectHandler.dirtyPage(max);
    }

    @Override
    @Nonnull
    public Long id(@NonNull final SubProject item)
    {
        return item.getId();
    }

    @Override
    @Nonnull
    public Iterable<Long> ids(@NonNull final Iterable<SubProject> items)
    {
        // Collecting into an ImmutableSet removes repeated ids but keeps first-seen order: ids 3,
        // 9, 3 give {3, 9}.
        return Streams.stream(items)
                      .map(SubProject::getId)
                      .collect(ImmutableSet.toImmutableSet());
    }

    @Override
    public void start()
    {
        log.info("Detected Dirty Entries - refreshing Entries in Index");
    }

    @Override
    public void finish(@NonNull final Iterable<SubProject> itemsProcessed,
                       @NonNull final Stopwatch stopwatch)
    {
        // The size is taken from the same iterable that is then marked, so the logged amount
        // matches the marked items.
        final int size = Iterables.size(itemsProcessed);
        final long elapsedInMs = stopwatch.elapsed(TimeUnit.MILLISECONDS);

        // Only sub projects in itemsProcessed are cleared; the handler keeps everything else
        // dirty.
        this.subProjectHandler.markIndexed(itemsProcessed);

        log.info("Finished Refreshing Dirty Entries, amount: {}, took: {} ms", size, elapsedInMs);
    }

    @Nonnull
    private Optional<String> delete(@NonNull final SubProject stage)
    {
        try
        {
            final String documentId = SubProjectSearchMapper.documentId(indexEntryType(), stage.getId());
            this.indexService.deleteFromIndex(InternalQueryHelper.termQuery(ESubProjectIndexField._ID, documentId));

            log.debug("Deleted Entity: {}", stage);
            return Optional.of(Long.toString(stage.getId()));
        }
        catch (final IOException e)
        {
            log.error("Error Deleting Entry from Index, error: {}", e.getMessage());
            return Optional.of(e.getMessage());
        }
    }

    @Nonnull
    private IndexResult index(@NonNull final SubProject stage) throws IOException
    {
        final IndexDocument indexDocument = this.subProjectSearchMapper.mapToDocument(stage, indexEntryType());

        // The document already holds the SUB_PROJECT entry type, so the index service needs
        // nothing else to place it.
        return this.indexService.updateIndex(indexDocument);
    }

    @Nonnull
    private Iterable<IndexResult> index(@NonNull final Iterable<SubProject> stages) throws IOException
    {
        final Iterable<IndexDocument> indexDocuments = this.subProjectSearchMapper.mapToDocument(stages, indexEntryType());

        return this.indexService.updateIndex(indexDocuments);
    }
}
