/*
 * Serves search and indexing of EntityIndexEntry records on top of IndexService. search picks the
 * allowed EQEntityState set from the includeArchived flag, has DomainQueryHelper build the query,
 * logs its printed form, and runs it with paging through IndexService.entities. Indexing maps
 * entries with EntitySearchMapper and writes each one through IndexService.updateIndex. remove
 * deletes every document whose _ID term equals the given id.
 */
package de.minerel.erp.service.service.service.search;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Streams;

import de.minerel.erp.service.model.jpa.quotation.EQEntityState;
import de.minerel.erp.service.model.search.ECustomerIndexField;
import de.minerel.erp.service.model.search.EntityIndexEntry;
import de.minerel.erp.service.model.search.EntityIndexSearchResult;
import de.minerel.erp.service.model.search.IndexDocument;
import de.minerel.erp.service.model.search.IndexResult;
import de.minerel.erp.service.model.search.InternalSearchRequest;
import de.minerel.erp.service.model.search.PreparedQuery;
import de.minerel.erp.service.service.mapper.EntitySearchMapper;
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
public class EntityIndexSearchService {

  private final static Logger log = LogManager.getLogger(EntityIndexSearchService.class);

  private final DomainQueryHelper      domainQueryHelper;
  private final IndexService           indexService;
  private final EntitySearchMapper mapper;

  @Nonnull
  public EntityIndexSearchResult search(@Nonnull final String query, final int page, final int size, final boolean includeArchived)
      throws IOException {
    // true widens the filter to ALL_VALID; false keeps it at ALL_NON_ARCHIVED.
    final Iterable<EQEntityState> states = includeArchived ? EQEntityState.ALL_VALID : EQEntityState.ALL_NON_ARCHIVED;
    final PreparedQuery                preparedQuery = this.domainQueryHelper.entities(query, states);
    final String                       queryString   = InternalQueryHelper.prettyPrint(preparedQuery.getQuery());
    log.info("Executing Query: {}", queryString);
    // page and size pass through unchanged; how they are read is left to InternalSearchRequest and
    // IndexService.
    return this.indexService.entities(InternalSearchRequest.of(preparedQuery, page, size));
  }

  public long remove(@NonNull final String documentId) throws IOException {
    // Builds an exact term query on the _ID field and returns whatever long
    // IndexService.deleteFromIndex reports.
    return this.indexService.deleteFromIndex(InternalQueryHelper.termQuery(ECustomerIndexField._ID, documentId));
  }

  @Nonnull
  public IndexResult index(@NonNull final EntityIndexEntry indexEntry) throws IOException {
    final IndexDocument indexDocument = this.mapper.mapToDocument(indexEntry);

    return this.indexService.updateIndex(indexDocument);
  }

  @Nonnull
  public Iterable<IndexResult> index(@NonNull final Iterable<EntityIndexEntry> indexEntries) throws IOException {
    // Each entry goes through the mapper and then the single-document updateIndex, in sequence. An
    // exception on entry n is rethrown wrapped by wrap, which leaves the entries before n written
    // and the later ones untouched.
    return Streams.stream(indexEntries)
        .map(EntityIndexSearchService.wrap(this.mapper::mapToDocument))
        .map(EntityIndexSearchService.wrap(this.indexService::updateIndex))
        .collect(ImmutableList.toImmutableList());
  }

  /**
   * Lets lambdas that throw checked exceptions serve as stream Functions by wrapping any Exception
   * in a RuntimeException. As a result, index(Iterable) surfaces failures unchecked rather than as
   * IOException.
   */
  public static <T, R> Function<T, R> wrap(@NonNull final EntityIndexSearchService.CheckedFunction<T, R> checkedFunction) {
    return t -> {
      try {
        return checkedFunction.apply(t);
      } catch (final Exception e) {
        throw new RuntimeException(e);
      }
    };
  }

  @FunctionalInterface
  public interface CheckedFunction<T, R> {

    R apply(T t) throws Exception;

  }

  @Nonnull
  private List<Pair<Document, Float>> document(@NonNull final String documentId) throws IOException {
    return this.indexService.document(documentId);
  }

  public EntityIndexSearchService(final DomainQueryHelper domainQueryHelper, final IndexService indexService,
      final EntitySearchMapper mapper) {
    this.domainQueryHelper = domainQueryHelper;
    this.indexService = indexService;
    this.mapper = mapper;
  }

}
