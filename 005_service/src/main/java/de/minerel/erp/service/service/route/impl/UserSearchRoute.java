/*
 * Keeps the search index in step with users awaiting indexing, through the hooks of
 * AbstractSyncable. dirty and streamDirty ask the user handler whether such users exist and fetch
 * a page of them. refresh maps each user to an index document and writes it through the index
 * service. finish counts and times the processed batch, then has the handler mark those users as
 * indexed. A user whose index write fails is logged and left out of the list refresh returns.
 */
package de.minerel.erp.service.service.route.impl;

import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Streams;

import de.minerel.erp.service.configuration.NodeConfig;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.user.User;
import de.minerel.erp.service.model.search.EIndexEntryType;
import de.minerel.erp.service.model.search.EUserIndexField;
import de.minerel.erp.service.model.search.IndexDocument;
import de.minerel.erp.service.model.search.IndexResult;
import de.minerel.erp.service.service.handler.UserHandler;
import de.minerel.erp.service.service.mapper.UserSearchMapper;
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
public class UserSearchRoute extends AbstractSyncable<User> {

    private static final Logger log = LogManager.getLogger( UserSearchRoute.class );

    private final UserHandler       userHandler;
    private final UserSearchMapper  userSearchMapper;
    private final IndexService      indexService;

    public UserSearchRoute( @NonNull final NodeConfig nodeConfig, @NonNull final UserHandler userHandler, @NonNull final UserSearchMapper userSearchMapper, @NonNull final IndexService indexService ) {

        super( nodeConfig );
        this.userHandler = userHandler;
        this.userSearchMapper = userSearchMapper;
        this.indexService = indexService;
    }

    /**
     * USER tags every document built here and is also part of the document id used for deletion.
     */
    @Nonnull
    @Override
    public EIndexEntryType indexEntryType() {

        return EIndexEntryType.USER;
    }

    @Nonnull
    @Override
    public Iterable<User> refresh( @NonNull final Iterable<User> itemStream ) {

        // Users are refreshed one at a time, so one failure does not stop the batch. Only
        // successes are collected: for three users where the second write throws, the result holds
        // the first and third.
        final ImmutableList.Builder<User> entriesUpdatedBuilder = ImmutableList.builder();
        itemStream.forEach( item -> refresh( item ).ifPresent( entriesUpdatedBuilder::add ) );

        return entriesUpdatedBuilder.build();
    }

    @Nonnull
    public Optional<User> refresh( @NonNull final User user ) {

        // The reference id is read before the try so the error log can still name the entry.
        final String entryId = user.getReferenceId();
        try {
            this.index( user );
            log.debug( "Refreshed Entity: {} in Index", user );

            return Optional.of( user );
        }
        catch ( Exception ioe ) {
            log.error( "Error Refreshing Index for EntryId: {}, Entry: {}", entryId, user, ioe );
            return Optional.empty();
        }
    }

    @Override
    public boolean dirty() {

        return this.userHandler.dirty();
    }

    @Nonnull
    @Override
    public Iterable<User> streamDirty( final int max ) {

        // max caps how many users one page returns; the handler decides which ones.
        return this.userHandler.dirtyPage( max );
    }

    @Nonnull
    @Override
    public Long id( @NonNull final User item ) {

        return item.getId();
    }

    @Nonnull
    @Override
    public Iterable<Long> ids( @NonNull final Iterable<User> items ) {

        // Collecting into a set folds duplicates, so a user listed twice yields one id, in
        // first-seen order.
        return Streams.stream( items ).map( User::getId ).collect( ImmutableSet.toImmutableSet() );
    }

    @Override
    public void start() {

        log.info( "Detected Dirty Entries - refreshing Entries in Index" );
    }

    @Override
    public void finish( @NonNull final Iterable<User> itemsProcessed, @NonNull final Stopwatch stopwatch ) {

        // Iterables.size walks the whole iterable to count it.
        final int size = Iterables.size( itemsProcessed );
        // Size and elapsed time are taken before markIndexed, so the logged time does not include
        // the marking call.
        final long elapsedInMs = stopwatch.elapsed( TimeUnit.MILLISECONDS );

        this.userHandler.markIndexed( itemsProcessed );

        log.info( "Finished Refreshing Dirty Entries, amount: {}, took: {} ms", size, elapsedInMs );
    }

    @Nonnull
    private Optional<String> delete( @NonNull final Quotation stage ) {

        try {
            final String documentId = UserSearchMapper.documentId( this.indexEntryType(), stage.getId() );

            this.indexService.deleteFromIndex( InternalQueryHelper.termQuery( EUserIndexField._ID, documentId ) );
            log.debug( "Deleted Entity: {}", stage );

            return Optional.of( stage.getReferenceId() );
        }
        catch ( IOException e ) {
            log.error( "Error Deleting Entry from Index, error: {}", e.getMessage() );

            return Optional.of( e.getMessage() );
        }
    }

    @Nonnull
    private IndexResult index( @NonNull final User user ) throws IOException {

        // The entry type passed here decides how the mapper tags the document.
        final IndexDocument indexDocument = this.userSearchMapper.mapToDocument( user, this.indexEntryType() );

        return this.indexService.updateIndex( indexDocument );
    }

    @Nonnull
    private Iterable<IndexResult> index( @NonNull final Iterable<User> users ) throws IOException {

        // Batch variant: all users are mapped first, then written with a single updateIndex call
        // instead of one call per user.
        final Iterable<IndexDocument> indexDocuments = this.userSearchMapper.mapToDocument( users, this.indexEntryType() );

        return this.indexService.updateIndex( indexDocuments );
    }


}
