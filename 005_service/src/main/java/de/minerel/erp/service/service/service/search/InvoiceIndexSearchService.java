/*
 * Serves invoice search, listing and indexing on top of IndexService. The plain search restricts
 * free text to EInvoiceState.ALL_VALID. The filtered search forwards text, state, type, stage and
 * responsible-user sets, five date ranges, the ER2 download flag and two end-of-day options to
 * DomainQueryHelper.invoices, then logs the query and runs it with paging through
 * IndexService.invoices. pageForListing adapts listing parameters to that filtered search, and
 * indexing maps each InvoiceIndexEntry with InvoiceSearchMapper before writing it through
 * updateIndex.
 */
package de.minerel.erp.service.service.service.search;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Streams;

import de.minerel.erp.service.model.internal.invoice.EEndOfDayType;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceState;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceType;
import de.minerel.erp.service.model.search.EInvoiceIndexField;
import de.minerel.erp.service.model.search.IndexDocument;
import de.minerel.erp.service.model.search.IndexResult;
import de.minerel.erp.service.model.search.InternalSearchRequest;
import de.minerel.erp.service.model.search.InvoiceIndexEntry;
import de.minerel.erp.service.model.search.InvoiceIndexSearchResult;
import de.minerel.erp.service.model.search.PreparedQuery;
import de.minerel.erp.service.service.mapper.InvoiceSearchMapper;
import de.minerel.erp.service.service.mapper.search.DomainQueryHelper;
import de.minerel.erp.service.service.mapper.search.InternalQueryHelper;

import java.io.IOException;
import java.time.LocalDate;
import java.util.List;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.document.Document;
import org.springframework.stereotype.Service;

@Service
public class InvoiceIndexSearchService {

  private final static Logger log = LogManager.getLogger(InvoiceIndexSearchService.class);

  private final DomainQueryHelper  domainQueryHelper;
  private final IndexService       indexService;
  private final InvoiceSearchMapper mapper;

  @Nonnull
  public InvoiceIndexSearchResult search(@Nonnull final String query, final int page, final int size) throws IOException {
    final PreparedQuery preparedQuery = this.domainQueryHelper.invoices(query, EInvoiceState.ALL_VALID);
    final String queryString = InternalQueryHelper.prettyPrint(preparedQuery.getQuery());
    log.info("Executing Query: {}", queryString);
    return indexService.invoices(InternalSearchRequest.of(preparedQuery, page, size));
  }

  @Nonnull
  public InvoiceIndexSearchResult search(@Nonnull final String filterText, @Nonnull final Iterable<EInvoiceState> invoiceStates,
      @Nonnull final Iterable<EInvoiceType> invoiceTypes, @Nonnull final Iterable<Long> stageIds,
      @Nonnull final Iterable<Long> primaryResponsibleUserIds, final LocalDate invoiceDateFrom,
      final LocalDate invoiceDateTo, final LocalDate postingDateFrom, final LocalDate postingDateTo,
      final LocalDate cancellationDatePeriodFrom, final LocalDate cancellationDatePeriodTo, final LocalDate updatedOnFrom,
      final LocalDate updatedOnTo, final LocalDate invoiceStateSinceFrom, final LocalDate invoiceStateSinceTo,
      final Boolean filterER2Downloaded, final boolean optionEndOfDay, final boolean optionEndOfDayMonth,
      final int page, final int size) throws IOException {
    // Arguments are passed positionally and ten of them share the type LocalDate, so a swapped
    // pair would compile yet filter the wrong range. Null dates and a null filterER2Downloaded are
    // handed on as they are.
    final PreparedQuery preparedQuery =
        this.domainQueryHelper.invoices(filterText,
            invoiceStates, invoiceTypes,
            stageIds, primaryResponsibleUserIds,
            invoiceDateFrom, invoiceDateTo,
            postingDateFrom, postingDateTo,
            cancellationDatePeriodFrom, cancellationDatePeriodTo,
            updatedOnFrom, updatedOnTo,
            invoiceStateSinceFrom, invoiceStateSinceTo,
            filterER2Downloaded,
            optionEndOfDay, optionEndOfDayMonth);

    final String queryString = InternalQueryHelper.prettyPrint(preparedQuery.getQuery());
    log.info("Executing Query: {}", queryString);
    return indexService.invoices(InternalSearchRequest.of(preparedQuery, page, size));
  }

  @Nonnull
  public InvoiceIndexSearchResult pageForListing(final int page, final int size, @NonNull final String filterText,
      @Nullable final LocalDate invoiceDateFrom, @Nullable final LocalDate invoiceDateTo,
      @Nullable final LocalDate postingDateFrom, @Nullable final LocalDate postingDateTo,
      @Nullable final LocalDate cancellationDateFrom, @Nullable final LocalDate cancellationDateTo,
      @Nullable final LocalDate updatedOnDateFrom, @Nullable final LocalDate updatedOnDateTo,
      @Nullable final LocalDate invoiceStateSinceFrom, @Nullable final LocalDate invoiceStateSinceTo,
      @Nullable final Boolean filterER2Downloaded, @NonNull final Boolean optionEndOfDay,
      @NonNull final EEndOfDayType endOfDayType, @NonNull final Iterable<Long> stageIds,
      @NonNull final Iterable<Long> primaryResponsibleUserIds, @NonNull final Iterable<EInvoiceState> invoiceStates,
      @NonNull final Iterable<EInvoiceType> invoiceTypes) {
    try {
      // Month mode needs both inputs: optionEndOfDay true with MONTH gives true, true with any
      // other type gives false, and optionEndOfDay false gives false whatever endOfDayType is.
      final boolean optionEndOfDayMonth = optionEndOfDay && EEndOfDayType.MONTH == endOfDayType;
      return this.search(filterText,
          invoiceStates, invoiceTypes,
          stageIds, primaryResponsibleUserIds,
          invoiceDateFrom, invoiceDateTo,
          postingDateFrom, postingDateTo,
          cancellationDateFrom, cancellationDateTo,
          updatedOnDateFrom, updatedOnDateTo,
          invoiceStateSinceFrom, invoiceStateSinceTo,
          filterER2Downloaded,
          optionEndOfDay, optionEndOfDayMonth,
          page, size);
    } catch (final IOException e) {
      throw new RuntimeException("Lucene invoice listing search failed", e);
    }
  }

  public long remove(@NonNull final String documentId) throws IOException {
    // Deletes by an exact term on EInvoiceIndexField._ID and returns the long reported by
    // IndexService.deleteFromIndex.
    return this.indexService.deleteFromIndex(InternalQueryHelper.termQuery(EInvoiceIndexField._ID, documentId));
  }

  @Nonnull
  public IndexResult index(@NonNull final InvoiceIndexEntry invoiceIndexEntry) throws IOException {
    final IndexDocument indexDocument = this.mapper.mapToDocument(invoiceIndexEntry);

    return this.indexService.updateIndex(indexDocument);
  }

  @Nonnull
  public Iterable<IndexResult> index(@NonNull final Iterable<InvoiceIndexEntry> invoiceIndexEntries) throws IOException {
    // Runs sequentially with one updateIndex call per entry. A mapping or write failure stops the
    // batch as a RuntimeException from wrap and leaves the earlier entries indexed.
    return Streams.stream(invoiceIndexEntries)
        .map(InvoiceIndexSearchService.wrap(this.mapper::mapToDocument))
        .map(InvoiceIndexSearchService.wrap(this.indexService::updateIndex))
        .collect(ImmutableList.toImmutableList());
  }

  /**
   * Any Exception thrown by the wrapped function, checked or not, leaves the returned Function as
   * a RuntimeException carrying it as its cause.
   */
  public static <T, R> Function<T, R> wrap(@NonNull final InvoiceIndexSearchService.CheckedFunction<T, R> checkedFunction) {
    return t -> {
      try {
        return checkedFunction.apply(t);
      } catch (final Exception e) {
        throw new RuntimeException(e);
      }
    };
  }

  /**
   * Like Function but allowed to throw checked exceptions, so IOException-throwing method
   * references fit wrap.
   */
  @FunctionalInterface
  public interface CheckedFunction<T, R> {

    R apply(T t) throws Exception;

  }

  @Nonnull
  private List<Pair<Document, Float>> document(@NonNull final String documentId) throws IOException {
    return this.indexService.document(documentId);
  }

  /**
   * Sole constructor; Spring injects the query helper, index backend and mapper through it.
   */
  public InvoiceIndexSearchService(final DomainQueryHelper domainQueryHelper, final IndexService indexService,
      final InvoiceSearchMapper mapper) {
    this.domainQueryHelper = domainQueryHelper;
    this.indexService = indexService;
    this.mapper = mapper;
  }
}
