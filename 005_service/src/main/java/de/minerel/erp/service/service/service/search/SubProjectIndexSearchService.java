/*
 * Searches, adds and removes sub-project entries in the search index through IndexService,
 * following the same pattern as the stage service. A search builds a PreparedQuery from free text
 * with DomainQueryHelper.subProjects, logs it and runs it with paging. Indexing maps each entry
 * with SubProjectSearchMapper and writes it with updateIndex.
 */
package de.minerel.erp.service.service.service.search;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Streams;

import de.minerel.erp.service.model.search.EStageIndexField;
import de.minerel.erp.service.model.search.IndexDocument;
import de.minerel.erp.service.model.search.IndexResult;
import de.minerel.erp.service.model.search.InternalSearchRequest;
import de.minerel.erp.service.model.search.PreparedQuery;
import de.minerel.erp.service.model.search.SubProjectIndexEntry;
import de.minerel.erp.service.model.search.SubProjectIndexSearchResult;
import de.minerel.erp.service.service.mapper.SubProjectSearchMapper;
import de.minerel.erp.service.service.mapper.search.DomainQueryHelper;
import de.minerel.erp.service.service.mapper.search.InternalQueryHelper;

import java.io.IOException;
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
public class SubProjectIndexSearchService {

    private static final Logger log = LogManager.getLogger( SubProjectIndexSearchService.class );

    private final DomainQueryHelper domainQueryHelper;
    private final IndexService indexService;
    private final SubProjectSearchMapper mapper;

    @Nonnull
    public SubProjectIndexSearchResult search ( @Nonnull final String query, final int page, final int size ) throws IOException {
        // Unlike the stage search, no type or state filter is passed here, so any restriction
        // comes from DomainQueryHelper.
        final PreparedQuery preparedQuery = this.domainQueryHelper.subProjects( query );
        final String queryString = InternalQueryHelper.prettyPrint( preparedQuery.getQuery() );
        log.info( "Executing Query: {}", queryString );
        // Page and size are passed to InternalSearchRequest.of unchanged, with no checks in this
        // method.
        return this.indexService.subProjects( InternalSearchRequest.of( preparedQuery, page, size ) );
    }

    public long remove ( @NonNull final String documentId ) throws IOException {
        // Builds an exact term query on EStageIndexField._ID and deletes every document that
        // matches it, returning the long from deleteFromIndex.
        return this.indexService.deleteFromIndex( InternalQueryHelper.termQuery( EStageIndexField._ID, documentId ) );
    }

    @Nonnull
    public IndexResult index ( @NonNull final SubProjectIndexEntry indexEntry ) throws IOException {
        final IndexDocument indexDocument = this.mapper.mapToDocument( indexEntry );
        // An IOException from mapping or updating reaches the caller unchanged.
        return this.indexService.updateIndex( indexDocument );
    }

    @Nonnull
    public Iterable < IndexResult > index ( @NonNull final Iterable < SubProjectIndexEntry > indexEntries ) throws IOException {
        // Entries are handled in order, and each is written before the next is mapped. A failure
        // is rethrown by wrap as a RuntimeException, which ends the batch while entries already
        // written stay in the index; ImmutableList also rejects a null IndexResult.
        return Streams.stream( indexEntries )
                .map( wrap( this.mapper::mapToDocument ) )
                .map( wrap( this.indexService::updateIndex ) )
                .collect( ImmutableList.toImmutableList() );
    }

    /**
     * Wraps any exception thrown by the checked function in a RuntimeException that keeps the
     * original as its cause, so it can be used inside stream map calls.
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
     * Works like Function, but apply may throw checked exceptions.
     */
    @FunctionalInterface
    public interface CheckedFunction < T, R > {

        R apply ( T input ) throws Exception;
    }

    @Nonnull
    private List < Pair < Document, Float > > document ( @NonNull final String documentId ) throws IOException {
        return this.indexService.document( documentId );
    }

    public SubProjectIndexSearchService ( final DomainQueryHelper domainQueryHelper, final IndexService indexService, final SubProjectSearchMapper mapper ) {
        this.domainQueryHelper = domainQueryHelper;
        this.indexService = indexService;
        this.mapper = mapper;
    }
}
