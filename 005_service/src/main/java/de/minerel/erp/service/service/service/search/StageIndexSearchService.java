/*
 * Searches, adds and removes stage entries in the search index through IndexService. A search
 * turns free text into a PreparedQuery with DomainQueryHelper, limited to the searchable stage
 * types and a set of states, logs it and runs it with paging. Indexing maps each entry to an
 * IndexDocument with StageSearchMapper and then calls updateIndex.
 */
package de.minerel.erp.service.service.service.search;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Streams;

import de.minerel.erp.service.model.jpa.quotation.EQStageState;
import de.minerel.erp.service.model.jpa.quotation.EQStageType;
import de.minerel.erp.service.model.search.EStageIndexField;
import de.minerel.erp.service.model.search.IndexDocument;
import de.minerel.erp.service.model.search.IndexResult;
import de.minerel.erp.service.model.search.InternalSearchRequest;
import de.minerel.erp.service.model.search.PreparedQuery;
import de.minerel.erp.service.model.search.StageIndexEntry;
import de.minerel.erp.service.model.search.StageIndexSearchResult;
import de.minerel.erp.service.service.mapper.StageSearchMapper;
import de.minerel.erp.service.service.mapper.search.DomainQueryHelper;
import de.minerel.erp.service.service.mapper.search.InternalQueryHelper;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.document.Document;
import org.springframework.stereotype.Service;

@Service
public class StageIndexSearchService {

    private static final Logger log = LogManager.getLogger( StageIndexSearchService.class );

    private final DomainQueryHelper domainQueryHelper;
    private final IndexService indexService;
    private final StageSearchMapper mapper;

    @Nonnull
    public StageIndexSearchResult search ( @Nonnull final String query, final int page, final int size, final boolean includeArchived ) throws IOException {
        // When includeArchived is true, the state filter is EQStageState.ALL_VALID. Otherwise it
        // is ALL_STATES_WITHOUT_ARCHIVED, so archived stages are left out of the results.
        final Collection < EQStageState > allStatesWithoutArchived = includeArchived ? EQStageState.ALL_VALID : EQStageState.ALL_STATES_WITHOUT_ARCHIVED;
        final PreparedQuery preparedQuery = this.domainQueryHelper.stages( query, EQStageType.SEARCH_TYPES, allStatesWithoutArchived );
        // The query is pretty-printed only for the info log line, which is written once per
        // search.
        final String queryString = InternalQueryHelper.prettyPrint( preparedQuery.getQuery() );
        log.info( "Executing Query: {}", queryString );
        return this.indexService.stages( InternalSearchRequest.of( preparedQuery, page, size ) );
    }

    public long remove ( @NonNull final String documentId ) throws IOException {
        // Deletes the documents whose _ID field exactly matches documentId and returns the long
        // that deleteFromIndex reports.
        return this.indexService.deleteFromIndex( InternalQueryHelper.termQuery( EStageIndexField._ID, documentId ) );
    }

    @Nonnull
    public IndexResult index ( @NonNull final StageIndexEntry stageIndexEntry ) throws IOException {
        final IndexDocument indexDocument = this.mapper.mapToDocument( stageIndexEntry );
        // An IOException from mapping or updating reaches the caller directly here, unlike in the
        // batch overload.
        return this.indexService.updateIndex( indexDocument );
    }

    @Nonnull
    public Iterable < IndexResult > index ( @NonNull final Iterable < StageIndexEntry > stageIndexEntries ) throws IOException {
        // Entries are handled one at a time in iteration order, and each is mapped and written
        // before the next is read. Because wrap rethrows failures as RuntimeException, the first
        // failure aborts the batch without the declared IOException, and entries written before it
        // stay in the index.
        return Streams.stream( stageIndexEntries )
                .map( wrap( this.mapper::mapToDocument ) )
                .map( wrap( this.indexService::updateIndex ) )
                .collect( ImmutableList.toImmutableList() );
    }

    /**
     * Adapts a CheckedFunction for use in streams: any exception it throws is wrapped in a new
     * RuntimeException that keeps the original as its cause.
     */
    public static < T, R > Function < T, R > wrap ( @NonNull final CheckedFunction < T, R > checkedFunction ) {
        return t -> {
            try {
                return checkedFunction.apply( t );
            } catch ( final Exception e ) {
                throw new RuntimeException( e );
            }
        };
    }

    /**
     * Works like Function, but apply may throw any Exception, so throwing method references can be
     * passed to wrap.
     */
    @FunctionalInterface
    public interface CheckedFunction < T, R > {

        R apply ( T input ) throws Exception;
    }

    @Nonnull
    private List < Pair < Document, Float > > document ( @NonNull final String documentId ) throws IOException {
        return this.indexService.document( documentId );
    }

    public StageIndexSearchService ( final DomainQueryHelper domainQueryHelper, final IndexService indexService, final StageSearchMapper mapper ) {
        this.domainQueryHelper = domainQueryHelper;
        this.indexService = indexService;
        this.mapper = mapper;
    }
}
