/*
 * Exposes search, indexing and removal of user entries over a shared index service. A search turns
 * the free-text query into a prepared query through the domain query helper, logs its
 * pretty-printed form and passes it with the paging values to the index service. Indexing maps
 * each entry to an index document and writes it with updateIndex. Removal deletes by an exact term
 * on the _ID field. The only state is the three injected collaborators.
 */
package de.minerel.erp.service.service.service.search;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Streams;

import de.minerel.erp.service.model.search.EStageIndexField;
import de.minerel.erp.service.model.search.IndexDocument;
import de.minerel.erp.service.model.search.IndexResult;
import de.minerel.erp.service.model.search.InternalSearchRequest;
import de.minerel.erp.service.model.search.PreparedQuery;
import de.minerel.erp.service.model.search.UserIndexEntry;
import de.minerel.erp.service.model.search.UserIndexSearchResult;
import de.minerel.erp.service.service.mapper.UserSearchMapper;
import de.minerel.erp.service.service.mapper.search.DomainQueryHelper;
import de.minerel.erp.service.service.mapper.search.InternalQueryHelper;

import java.io.IOException;
import java.util.List;
import java.util.function.Function;

import javax.annotation.Nonnull;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.document.Document;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
@SuppressWarnings({
    "LoggingSimilarMessage",
    "NullableProblems",
    "CodeBlock2Expr"
})
public class UserIndexSearchService {

  private static final Logger    log = LogManager.getLogger(UserIndexSearchService.class);

  private final DomainQueryHelper domainQueryHelper;
  private final IndexService      indexService;
  private final UserSearchMapper  mapper;

  @Nonnull
  public UserIndexSearchResult search(@Nonnull final String query,
                                      final int page,
                                      final int size)
    throws IOException {

    // The prepared query is built before the index is touched, so a failure here means nothing was
    // searched; the logged string is only a readable copy of that same query.
    final PreparedQuery preparedQuery = this.domainQueryHelper.users(query, ImmutableList.of());
    final String        queryString   = InternalQueryHelper.prettyPrint(preparedQuery.getQuery());

    log.info("Executing Query: {}", queryString);

    return indexService.users(InternalSearchRequest.of(preparedQuery, page, size));

  }

  public long remove(@NonNull final String documentId) throws IOException {

    // Deletes whatever matches an exact term on the _ID field, and returns the long that
    // deleteFromIndex reports unchanged.
    return indexService.deleteFromIndex(InternalQueryHelper.termQuery(EStageIndexField._ID, documentId));
  }

  @Nonnull
  public IndexResult index(@NonNull final UserIndexEntry userIndexEntry) throws IOException {

    final IndexDocument indexDocument = mapper.mapToDocument(userIndexEntry);
    return indexService.updateIndex(indexDocument);
  }

  @Nonnull
  public Iterable<IndexResult> index(@NonNull final Iterable<UserIndexEntry> userIndexEntries) throws IOException {
    // The sequential stream maps and writes one entry at a time, so results keep input order. An
    // IOException from either step surfaces wrapped in a RuntimeException and stops the stream,
    // and entries written before it stay in the index.
    return Streams.stream(userIndexEntries)
                  .map(wrap(mapper::mapToDocument))
                  .map(wrap(indexService::updateIndex))
                  .collect(ImmutableList.toImmutableList());
  }

  // Adapts a throwing function to java.util.function.Function. Any Exception, checked or not, is
  // rethrown inside a RuntimeException with the original as its cause, so callers need getCause to
  // see the IOException.
  public static <T, R> Function<T, R> wrap(@NonNull final CheckedFunction<T, R> checkedFunction) {
    return t -> {
      try {
        return checkedFunction.apply(t);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    };
  }

  @FunctionalInterface
  public interface CheckedFunction<T, R> {

    R apply(T t) throws Exception;

  }

  // Returns the hits for a document id as Lucene document and score pairs, taken directly from the
  // index service.
  @Nonnull
  private List<Pair<Document, Float>> document(@NonNull final String documentId)
    throws IOException {
    return indexService.document(documentId);
  }

}
