/*
 * Contract of the index backend that the customer, entity and invoice search services delegate to.
 * It covers writing documents, paged searches for each record type, deletion by query, raw lookups
 * and an explicit commit-and-refresh.
 */
package de.minerel.erp.service.service.service.search;

import de.minerel.erp.service.model.search.CustomerIndexSearchResult;
import de.minerel.erp.service.model.search.EntityIndexSearchResult;
import de.minerel.erp.service.model.search.IndexDocument;
import de.minerel.erp.service.model.search.IndexResult;
import de.minerel.erp.service.model.search.InternalSearchRequest;
import de.minerel.erp.service.model.search.InvoiceIndexSearchResult;
import de.minerel.erp.service.model.search.MeasurementIndexSearchResult;
import de.minerel.erp.service.model.search.StageIndexSearchResult;
import de.minerel.erp.service.model.search.SubProjectIndexSearchResult;
import de.minerel.erp.service.model.search.UserIndexSearchResult;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.lucene.document.Document;
import org.apache.lucene.search.Query;

public interface IndexService {

  /**
   * The search services call this once per document, also when they index a whole batch.
   */
  @Nonnull
  IndexResult updateIndex(@NonNull final IndexDocument indexDocument) throws IOException;

  @Nonnull
  Iterable<IndexResult> updateIndex(@NonNull final Iterable<IndexDocument> indexDocuments) throws IOException;

  /**
   * Each of these type-specific searches takes a prepared query with page and size and returns the
   * result type for its own kind of record.
   */
  @Nonnull
  CustomerIndexSearchResult customers(@NonNull final InternalSearchRequest request) throws IOException;

  @Nonnull
  EntityIndexSearchResult entities(@NonNull final InternalSearchRequest request) throws IOException;

  @Nonnull
  InvoiceIndexSearchResult invoices(@NonNull final InternalSearchRequest request) throws IOException;

  @Nonnull
  MeasurementIndexSearchResult measurements(@NonNull final InternalSearchRequest request) throws IOException;

  @Nonnull
  StageIndexSearchResult stages(@NonNull final InternalSearchRequest request) throws IOException;

  @Nonnull
  SubProjectIndexSearchResult subProjects(@NonNull final InternalSearchRequest request) throws IOException;

  @Nonnull
  UserIndexSearchResult users(@NonNull final InternalSearchRequest request) throws IOException;

  /**
   * The services pass an exact _ID term query here and return the long result to their callers
   * unchanged.
   */
  long deleteFromIndex(@NonNull final Query query) throws IOException;

  /**
   * Returns Lucene documents paired with a float for the given id. The services reach it only
   * through their private document helpers.
   */
  @Nonnull
  List<Pair<Document, Float>> document(@NonNull final String documentId) throws IOException;

  @Nonnull
  List<Pair<Document, Float>> search(@NonNull final Query query) throws IOException;

  boolean commitAndRefreshIndex();

}
