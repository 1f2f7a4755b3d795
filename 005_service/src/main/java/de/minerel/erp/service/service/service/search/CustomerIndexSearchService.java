/*
 * Serves customer search and indexing on top of IndexService. search builds a query limited to
 * ECustomerState.ALL_VALID through DomainQueryHelper, logs its printed form, and hands it with the
 * paging values to IndexService.customers. Indexing maps each CustomerIndexEntry to an
 * IndexDocument with CustomerSearchMapper and writes it through IndexService.updateIndex. remove
 * deletes by the ECustomerIndexField _ID term.
 */
package de.minerel.erp.service.service.service.search;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Streams;

import de.minerel.erp.service.model.jpa.customer.ECustomerState;
import de.minerel.erp.service.model.search.CustomerIndexEntry;
import de.minerel.erp.service.model.search.CustomerIndexSearchResult;
import de.minerel.erp.service.model.search.ECustomerIndexField;
import de.minerel.erp.service.model.search.IndexDocument;
import de.minerel.erp.service.model.search.IndexResult;
import de.minerel.erp.service.model.search.InternalSearchRequest;
import de.minerel.erp.service.model.search.PreparedQuery;
import de.minerel.erp.service.service.mapper.CustomerSearchMapper;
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
public class CustomerIndexSearchService {

  private final static Logger log = LogManager.getLogger(CustomerIndexSearchService.class);

  private final DomainQueryHelper  domainQueryHelper;
  private final IndexService       indexService;
  private final CustomerSearchMapper mapper;

  @Nonnull
  public CustomerIndexSearchResult search(@Nonnull final String query, final int page, final int size) throws IOException {
    final PreparedQuery preparedQuery = this.domainQueryHelper.customers(query, ECustomerState.ALL_VALID);
    final String queryString = InternalQueryHelper.prettyPrint(preparedQuery.getQuery());
    log.info("Executing Query: {}", queryString);
    return indexService.customers(InternalSearchRequest.of(preparedQuery, page, size));
  }

  public long remove(@NonNull final String documentId) throws IOException {
    return this.indexService.deleteFromIndex(InternalQueryHelper
        .termQuery(ECustomerIndexField._ID, documentId));
  }

  @Nonnull
  public IndexResult index(@NonNull final CustomerIndexEntry customerIndexRequest) throws IOException {
    final IndexDocument indexDocument = this.mapper.mapToDocument(customerIndexRequest);

    return this.indexService.updateIndex(indexDocument);
  }

  @Nonnull
  public Iterable<IndexResult> index(@NonNull final Iterable<CustomerIndexEntry> customerIndexEntries) throws IOException {
    // Entries are mapped and written one at a time through the single-document updateIndex, not
    // the Iterable overload. collect drives the stream eagerly, so the first failure stops the run
    // as a RuntimeException, while entries already written stay in the index.
    return Streams.stream(customerIndexEntries)
        .map(CustomerIndexSearchService.wrap(this.mapper::mapToDocument))
        .map(CustomerIndexSearchService.wrap(this.indexService::updateIndex))
        .collect(ImmutableList.toImmutableList());
  }

  /**
   * Adapts a lambda that throws checked exceptions to java.util.function.Function for use in
   * streams. Every Exception, unchecked ones included, is rethrown wrapped in a new
   * RuntimeException with the original as its cause.
   */
  public static <T, R> Function<T, R> wrap(@NonNull final CustomerIndexSearchService.CheckedFunction<T, R> checkedFunction) {
    return t -> {
      try {
        return checkedFunction.apply(t);
      } catch (final Exception e) {
        throw new RuntimeException(e);
      }
    };
  }

  /**
   * Same shape as Function, except that apply may throw any Exception, which is what lets
   * IOException-throwing method references be passed to wrap.
   */
  @FunctionalInterface
  public interface CheckedFunction<T, R> {

    R apply(T t) throws Exception;

  }

  @Nonnull
  private List<Pair<Document, Float>> document(@NonNull final String documentId) throws IOException {
    return this.indexService.document(documentId);
  }

  public CustomerIndexSearchService(final DomainQueryHelper domainQueryHelper, final IndexService indexService,
      final CustomerSearchMapper mapper) {
    this.domainQueryHelper = domainQueryHelper;
    this.indexService = indexService;
    this.mapper = mapper;
  }
}
