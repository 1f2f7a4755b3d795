/*
 * Keeps the search index in step with stored entities by supplying AbstractSyncable with its
 * hooks: a dirty check, fetching dirty entities, indexing them, reporting ids and a finishing
 * step. refresh maps each entity to an IndexDocument and writes it through IndexService. It
 * catches failures per entity, so one failure does not stop the rest and only successfully indexed
 * entities are returned. finish marks whatever items it receives as indexed through EntityHandler
 * and logs the count and elapsed time.
 */
package de.minerel.erp.service.service.route.impl;

import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Streams;

import de.minerel.erp.service.configuration.NodeConfig;
import de.minerel.erp.service.model.jpa.quotation.QEntity;
import de.minerel.erp.service.model.search.EIndexEntryType;
import de.minerel.erp.service.model.search.EStageIndexField;
import de.minerel.erp.service.model.search.IndexDocument;
import de.minerel.erp.service.model.search.IndexResult;
import de.minerel.erp.service.service.handler.EntityHandler;
import de.minerel.erp.service.service.mapper.EntitySearchMapper;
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
public class EntitySearchRoute extends AbstractSyncable<QEntity> {

    private static final Logger log = LogManager.getLogger(EntitySearchRoute.class);

    private final EntityHandler entityHandler;
    private final EntitySearchMapper entitySearchMapper;
    private final IndexService indexService;

    public EntitySearchRoute(
            @NonNull final NodeConfig nodeConfig,
            @NonNull final EntityHandler entityHandler,
            @NonNull final EntitySearchMapper entitySearchMapper,
            @NonNull final IndexService indexService
    ) {
        // nodeConfig is only passed to the superclass; this class keeps no reference to it.
        super(nodeConfig);
        this.entityHandler = entityHandler;
        this.entitySearchMapper = entitySearchMapper;
        this.indexService = indexService;
    }

    @Nonnull
    @Override
    public EIndexEntryType indexEntryType() {
        // ENTITY is used as the entry type when entities are mapped to index documents.
        return EIndexEntryType.ENTITY;
    }

    @Nonnull
    @Override
    public Iterable<QEntity> refresh(@NonNull final Iterable<QEntity> itemStream) {
        final ImmutableList.Builder<QEntity> entriesUpdatedBuilder = ImmutableList.builder();

        // An entity whose indexing fails yields an empty Optional and is left out, so the returned
        // list holds only successes.
        itemStream.forEach(item -> this.refresh(item).ifPresent(entriesUpdatedBuilder::add));

        return entriesUpdatedBuilder.build();
    }

    @Nonnull
    public Optional<QEntity> refresh(@NonNull final QEntity entity) {

        // The id string is used only in the error log below.
        final String entryId = Long.toString(entity.getId());
        try {
            this.index(entity);
            log.debug("Refreshed Entity: {} in Index", entity);
            return Optional.of(entity);
        } catch (final Exception ioe) {
            log.error("Error Refreshing Index for EntryId: {}, Entry: {}", entryId, entity, ioe);
            return Optional.empty();
        }
    }

    @Override
    public boolean dirty() {
        return this.entityHandler.dirty();
    }

    @Override
    @Nonnull
    public Iterable<QEntity> streamDirty(final int max) {
        // max is passed straight to the handler's dirtyPage.
        return this.entityHandler.dirtyPage(max);
    }

    @Override
    @Nonnull
    public Long id(@NonNull final QEntity item) {
        return item.getId();
    }

    @Override
    @Nonnull
    public Iterable<Long> ids(@NonNull final Iterable<QEntity> items) {
        // Collecting into a set collapses duplicate ids.
        return Streams.stream(items)
                          .map(QEntity::getId)
                          .collect(ImmutableSet.toImmutableSet());
    }

    @Override
    public void start() {
        log.info("Detected Dirty Entries - refreshing Entries in Index");
    }

    @Override
    public void finish(@NonNull final Iterable<QEntity> itemsProcessed, @NonNull final Stopwatch stopwatch) {

        // The count and elapsed time are read before markIndexed runs, so the logged time does not
        // include the marking step.
        final int size = Iterables.size(itemsProcessed);
        final long elapsedInMs = stopwatch.elapsed(TimeUnit.MILLISECONDS);

        this.entityHandler.markIndexed(itemsProcessed);

        log.info("Finished Refreshing Dirty Entries, amount: {}, took: {} ms", size, elapsedInMs);
    }

    @SuppressWarnings("unused")
    @Nonnull
    private Optional<String> delete(@NonNull final QEntity entity) {
        try {
            final String documentId = EntitySearchMapper.documentId(this.indexEntryType(), entity.getId());
            this.indexService.deleteFromIndex(InternalQueryHelper.termQuery(EStageIndexField._ID, documentId));

            log.debug("Deleted Entity: {}", entity);
            return Optional.of(Long.toString(entity.getId()));
        } catch (final IOException e) {
            log.error("Error Deleting Entry from Index, error: {}", e.getMessage());
            return Optional.of(e.getMessage());
        }
    }

    /**
     * Maps the single entity with this route's entry type and writes it; an IOException propagates
     * to refresh, which catches it.
     */
    @Nonnull
    private IndexResult index(@NonNull final QEntity entity) throws IOException {
        final IndexDocument indexDocument = this.entitySearchMapper.mapToDocument(entity, this.indexEntryType());

        return this.indexService.updateIndex(indexDocument);
    }

    @Nonnull
    private Iterable<IndexResult> index(@NonNull final Iterable<QEntity> entities) throws IOException {
        final Iterable<IndexDocument> indexDocuments = this.entitySearchMapper.mapToDocument(entities, this.indexEntryType());

        return this.indexService.updateIndex(indexDocuments);
    }
}
