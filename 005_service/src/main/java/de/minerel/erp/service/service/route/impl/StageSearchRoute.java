/*
 * Keeps the search index in step with quotations of the STAGE entry type. The StageHandler reports
 * whether dirty quotations exist and hands out pages of them. Each quotation in a page is mapped
 * to an index document by StageSearchMapper and written through IndexService. Finish then marks
 * the processed items as indexed in the handler. Only quotations that were written without error
 * come back from the batch refresh, so if a caller passes that result to finish, failed quotations
 * stay dirty and can be picked up again.
 */
package de.minerel.erp.service.service.route.impl;

import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Streams;

import de.minerel.erp.service.configuration.NodeConfig;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.search.EIndexEntryType;
import de.minerel.erp.service.model.search.EStageIndexField;
import de.minerel.erp.service.model.search.IndexDocument;
import de.minerel.erp.service.model.search.IndexResult;
import de.minerel.erp.service.service.handler.StageHandler;
import de.minerel.erp.service.service.mapper.StageSearchMapper;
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
public class StageSearchRoute extends AbstractSyncable<Quotation>
{

    private static final Logger log = LogManager.getLogger(StageSearchRoute.class);

    /**
     * Source of dirty quotations and the place where indexed ones are marked.
     */
    private final StageHandler       stageHandler;
    private final StageSearchMapper  stageSearchMapper;
    private final IndexService       indexService;

    public StageSearchRoute(@NonNull final NodeConfig nodeConfig,
                            @NonNull final StageHandler stageHandler,
                            @NonNull final StageSearchMapper stageSearchMapper,
                            @NonNull final IndexService indexService)
    {
        super(nodeConfig);
        this.stageHandler = stageHandler;
        this.stageSearchMapper = stageSearchMapper;
        this.indexService = indexService;
    }

    @Nonnull
    @Override
    public EIndexEntryType indexEntryType()
    {
        // This constant is passed to the mapper on every write, so it decides which entry type
        // each document is stored under.
        return EIndexEntryType.STAGE;
    }

    @Nonnull
    @Override
    public Iterable<Quotation> refresh(@NonNull final Iterable<Quotation> itemStream)
    {
        // Each quotation is refreshed on its own, so one failure does not stop the rest: with
        // three inputs where the second throws, the list holds the first and third; empty input
        // gives an empty list.
        final ImmutableList.Builder<Quotation> entriesUpdatedBuilder = ImmutableList.builder();
        itemStream.forEach(i -> refresh(i).ifPresent(entriesUpdatedBuilder::add));

        return entriesUpdatedBuilder.build();
    }

    @Nonnull
    public Optional<Quotation> refresh(@NonNull final Quotation stage)
    {
        // The reference id is read before the try so the error log can name the entry even when
        // indexing fails.
        final String entryId = stage.getReferenceId();
        try
        {
            // The IndexResult is discarded; success here means only that no exception was thrown.
            index(stage);

            log.debug("Refreshed Entity: {} in Index", stage);
            return Optional.of(stage);
        }
        catch (final Exception ioe)
        {
            log.error("Error Refreshing Index for EntryId: {}, Entry: {}", entryId, stage, ioe);
            return Optional.empty();
        }
    }

    @Override
    public boolean dirty()
    {
        return this.stageHandler.dirty();
    }

    @Override
    @Nonnull
    public Iterable<Quotation> streamDirty(final int max)
    {
        // The max value caps how many dirty quotations the handler returns in one page.
        return this.stageHandler.dirtyPage(max);
    }

    @Override
    @Nonnull
    public Long id(@NonNull final Quotation item)
    {
        return item.getId();
    }

    @Override
    @Nonnull
    public Iterable<Long> ids(@NonNull final Iterable<Quotation> items)
    {
        // Ids go into an ImmutableSet, so duplicates collapse while first-seen order is kept: ids
        // 5, 5, 7 give {5, 7}.
        return Streams.stream(items)
                      .map(Quotation::getId)
                      .collect(ImmutableSet.toImmutableSet());
    }

    @Override
    public void start()
    {
        log.info("Detected Dirty Entries - refreshing Entries in Index");
    }

    @Override
    public void finish(@NonNull final Iterable<Quotation> itemsProcessed,
                       @NonNull final Stopwatch stopwatch)
    {
        // The count is taken from the same iterable that is then marked, so the logged amount
        // matches what markIndexed received.
        final int size = Iterables.size(itemsProcessed);
        final long elapsedInMs = stopwatch.elapsed(TimeUnit.MILLISECONDS);

        // Only the items passed in are marked, so anything left out of itemsProcessed stays dirty
        // in the handler.
        this.stageHandler.markIndexed(itemsProcessed);

        log.info("Finished Refreshing Dirty Entries, amount: {}, took: {} ms", size, elapsedInMs);
    }

    @Nonnull
    private Optional<String> delete(@NonNull final Quotation stage)
    {
        try
        {
            final String documentId = StageSearchMapper.documentId(indexEntryType(), stage.getId());
            this.indexService.deleteFromIndex(InternalQueryHelper.termQuery(EStageIndexField._ID, documentId));

            log.debug("Deleted Entity: {}", stage);
            return Optional.of(stage.getReferenceId());
        }
        catch (final IOException e)
        {
            log.error("Error Deleting Entry from Index, error: {}", e.getMessage());
            return Optional.of(e.getMessage());
        }
    }

    @Nonnull
    private IndexResult index(@NonNull final Quotation stage) throws IOException
    {
        final IndexDocument indexDocument = this.stageSearchMapper.mapToDocument(stage, indexEntryType());

        // The document already carries the STAGE entry type, so IndexService needs no separate
        // type.
        return this.indexService.updateIndex(indexDocument);
    }

    @Nonnull
    private Iterable<IndexResult> index(@NonNull final Iterable<Quotation> stages) throws IOException
    {
        final Iterable<IndexDocument> indexDocuments = this.stageSearchMapper.mapToDocument(stages, indexEntryType());

        return this.indexService.updateIndex(indexDocuments);
    }
}
