/*
 * Keeps a search index in step with Measurement entities. It asks the measurement handler whether
 * dirty entries exist and pulls a bounded page of them. Each entry is mapped to an index document
 * and written through the index service. Processed entries are then marked as indexed again. The
 * batch refresh calls the single-item refresh for each item, so a failure on one measurement is
 * logged and skipped while the others are still indexed. Only the successes reach the returned
 * list, and finish marks as indexed exactly the items it is handed.
 */
package de.minerel.erp.service.service.route.impl;

import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Streams;

import de.minerel.erp.service.configuration.NodeConfig;
import de.minerel.erp.service.model.jpa.measurement.Measurement;
import de.minerel.erp.service.model.search.EIndexEntryType;
import de.minerel.erp.service.model.search.EMeasurementIndexField;
import de.minerel.erp.service.model.search.IndexDocument;
import de.minerel.erp.service.model.search.IndexResult;
import de.minerel.erp.service.service.handler.MeasurementHandler;
import de.minerel.erp.service.service.mapper.MeasurementSearchMapper;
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
public class MeasurementSearchRoute extends AbstractSyncable<Measurement> {

    private final static Logger log = LogManager.getLogger(MeasurementSearchRoute.class);

    /**
     * Supplies the dirty measurements and records which of them have been indexed.
     */
    private final MeasurementHandler measurementHandler;
    private final MeasurementSearchMapper measurementSearchMapper;
    private final IndexService indexService;

    /* **************************************************************************************************************
     * IndexBuilder Methods
     * *************************************************************************************************************/

    @Nonnull
    @Override
    public EIndexEntryType indexEntryType() {
        // This entry type is passed to the mapper and used to build document ids, so it decides
        // which index documents this route writes and deletes.
        return EIndexEntryType.MEASUREMENT;
    }

    @Nonnull
    @Override
    public Iterable<Measurement> refresh(@NonNull final Iterable<Measurement> itemStream) {
        // Collects only the items whose refresh succeeded, in input order. With three items where
        // the second throws, the list holds the first and third.
        final ImmutableList.Builder<Measurement> entriesUpdatedBuilder = ImmutableList.builder();
        itemStream.forEach(item ->
                refresh(item).ifPresent(entriesUpdatedBuilder::add));
        return entriesUpdatedBuilder.build();
    }

    /* **************************************************************************************************************
     * Business Methods
     * *************************************************************************************************************/

    @Nonnull
    public Optional<Measurement> refresh(@NonNull final Measurement measurement) {

        // Read before the attempt so that the error log can still name the entry when indexing
        // fails.
        final String entryId = measurement.getReferenceId();
        try {
            index(measurement);
            log.debug("Refreshed Entity: {} in Index", measurement);
            return Optional.of(measurement);
        } catch (Exception ioe) {
            log.error("Error Refreshing Index for EntryId: {}, Entry: {}", entryId, measurement, ioe);
            return Optional.empty();
        }
    }

    @Override
    public boolean dirty() {
        return measurementHandler.dirty();
    }

    @Nonnull
    @Override
    public Iterable<Measurement> streamDirty(final int max) {
        // The max argument bounds how many dirty measurements the handler returns in one page.
        return measurementHandler.dirtyPage(max);
    }

    @Nonnull
    @Override
    public Long id(@NonNull final Measurement item) {
        // This is the numeric database id, the same value that delete combines with the entry type
        // to form the document id.
        return item.getId();
    }

    @Nonnull
    @Override
    public Iterable<Long> ids(@NonNull final Iterable<Measurement> items) {
        // Collected into an immutable set, so duplicate ids collapse and the result can be shorter
        // than the item list.
        return Streams.stream(items)
                .map(Measurement::getId)
                .collect(ImmutableSet.toImmutableSet());
    }

    @Override
    public void start() {
        log.info("Detected Dirty Entries - refreshing Entries in Index");
    }

    @Override
    public void finish(@NonNull final Iterable<Measurement> itemsProcessed, @NonNull final Stopwatch stopwatch) {
        // Iterables.size walks the whole iterable to count it, because only an Iterable is
        // available here.
        final int size = Iterables.size(itemsProcessed);
        // The elapsed time is read before markIndexed runs, so the logged duration excludes the
        // time spent marking.
        final long elapsedInMs = stopwatch.elapsed(TimeUnit.MILLISECONDS);
        // Whatever iterable is passed in gets marked, so passing refresh's result clears only the
        // entries that were actually indexed.
        measurementHandler.markIndexed(itemsProcessed);
        log.info("Finished Refreshing Dirty Entries, amount: {}, took: {} ms", size, elapsedInMs);
    }

    @Nonnull
    private Optional<String> delete(@NonNull final Measurement measurement) {
        try {
            // The document id is derived from the entry type and the numeric id, not from the
            // reference id. The term query on _ID then removes the document with that id.
            final String documentId = MeasurementSearchMapper.documentId(indexEntryType(), measurement.getId());

            indexService.deleteFromIndex(
                    InternalQueryHelper.termQuery(EMeasurementIndexField._ID, documentId)
            );
            log.debug("Deleted Entity: {}", measurement);
            // On success the reference id is returned, and on IOException the error message is
            // returned. In both cases the Optional is filled.
            return Optional.of(measurement.getReferenceId());
        } catch (final IOException e) {
            log.error("Error Deleting Entry from Index, error: {}", e.getMessage());
            return Optional.of(e.getMessage());
        }
    }

    @Nonnull
    private IndexResult index(@NonNull final Measurement measurement) throws IOException {
        // Writes a single document. An IOException propagates to refresh, which catches it.
        final IndexDocument indexDocument = measurementSearchMapper.mapToDocument(measurement, indexEntryType());
        return indexService.updateIndex(indexDocument);
    }

    @Nonnull
    private Iterable<IndexResult> index(@NonNull final Iterable<Measurement> measurements) throws IOException {
        // Maps all measurements and hands them to the service in one call, so an IOException fails
        // the whole batch rather than single items.
        final Iterable<IndexDocument> indexDocuments = measurementSearchMapper.mapToDocument(measurements, indexEntryType());
        return indexService.updateIndex(indexDocuments);
    }

    /* **************************************************************************************************************
     * C'tors
     * *************************************************************************************************************/

    /**
     * <h2>MeasurementSearchRoute.MeasurementSearchRoute</h2>
     * <p>
     * C'tor for Spring
     *
     * @param nodeConfig             injected
     * @param measurementHandler     injected
     * @param measurementSearchMapper injected
     * @param indexService           injected
     */
    public MeasurementSearchRoute(@NonNull final NodeConfig nodeConfig,
                                  @NonNull final MeasurementHandler measurementHandler,
                                  @NonNull final MeasurementSearchMapper measurementSearchMapper,
                                  @NonNull final IndexService indexService) {
        // The node config is used only by the base class and is not stored here.
        super(nodeConfig);

        this.measurementHandler = measurementHandler;
        this.measurementSearchMapper = measurementSearchMapper;
        this.indexService = indexService;
    }
}
