/*
 * Keeps the search index in step with customer records as an AbstractSyncable for the CUSTOMER
 * entry type. dirty and streamDirty delegate to the customer handler to find customers that need
 * refreshing. refresh maps each customer to an index document and writes it through the index
 * service. finish marks the processed customers as indexed and logs the count and elapsed time. A
 * customer whose indexing fails is logged and left out of the refreshed list, so one bad record
 * does not stop a batch.
 */
package de.minerel.erp.service.service.route.impl;

import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Streams;

import de.minerel.erp.service.configuration.NodeConfig;
import de.minerel.erp.service.model.jpa.customer.Customer;
import de.minerel.erp.service.model.search.ECustomerIndexField;
import de.minerel.erp.service.model.search.EIndexEntryType;
import de.minerel.erp.service.model.search.IndexDocument;
import de.minerel.erp.service.model.search.IndexResult;
import de.minerel.erp.service.service.handler.CustomerHandler;
import de.minerel.erp.service.service.mapper.CustomerSearchMapper;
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
public class CustomerSearchRoute extends AbstractSyncable<Customer> {

  private static final Logger log = LogManager.getLogger(CustomerSearchRoute.class);
  private final CustomerHandler      customerHandler;
  private final CustomerSearchMapper customerSearchMapper;
  private final IndexService         indexService;

  public CustomerSearchRoute(@NonNull final NodeConfig nodeConfig,
                             @NonNull final CustomerHandler customerHandler,
                             @NonNull final CustomerSearchMapper customerSearchMapper,
                             @NonNull final IndexService indexService) {
    super(nodeConfig);
    this.customerHandler      = customerHandler;
    this.customerSearchMapper = customerSearchMapper;
    this.indexService         = indexService;
  }

  @Override
  public @Nonnull EIndexEntryType indexEntryType() {
    return EIndexEntryType.CUSTOMER;
  }

  @Override
  public @Nonnull Iterable<Customer> refresh(@NonNull final Iterable<Customer> itemStream) {
    final ImmutableList.Builder<Customer> entriesUpdatedBuilder = ImmutableList.builder();
    itemStream.forEach(item -> this.refresh(item).ifPresent(entriesUpdatedBuilder::add));
    return entriesUpdatedBuilder.build();
  }

  public @Nonnull Optional<Customer> refresh(@NonNull final Customer customer) {
    final String entryId = customer.getReferenceId();
    // Any Exception is caught here, not only the IOException that index declares. A failing
    // customer is logged with its reference id and turned into an empty Optional.
    try {
      this.index(customer);
      log.debug("Refreshed Entity: {} in Index", customer);
      return Optional.of(customer);
    } catch (Exception ioe) {
      log.error("Error Refreshing Index for EntryId: {}, Entry: {}", entryId, customer, ioe);
      return Optional.empty();
    }
  }

  @Override
  public boolean dirty() {
    return this.customerHandler.dirty();
  }

  @Override
  @Nonnull
  public Iterable<Customer> streamDirty(final int max) {
    // max is handed to the handler as the size limit for one batch of dirty customers.
    return this.customerHandler.dirtyPage(max);
  }

  @Override
  public @Nonnull Long id(@NonNull final Customer item) {
    return item.getId();
  }

  @Override
  public @Nonnull Iterable<Long> ids(@NonNull final Iterable<Customer> items) {
    // Collecting into an ImmutableSet drops repeated ids. Two items that both have id 7 yield a
    // single 7.
    return Streams.stream(items).map(Customer::getId).collect(ImmutableSet.toImmutableSet());
  }

  @Override
  public void start() {
    log.info("Detected Dirty Entries - refreshing Entries in Index");
  }

  @Override
  public void finish(@NonNull final Iterable<Customer> itemsProcessed, @NonNull final Stopwatch stopwatch) {
    final int  size        = Iterables.size(itemsProcessed);
    // The elapsed time is read before markIndexed runs, so the logged duration does not include
    // the marking. The logged amount is the full size of itemsProcessed.
    final long elapsedInMs = stopwatch.elapsed(TimeUnit.MILLISECONDS);
    this.customerHandler.markIndexed(itemsProcessed);
    log.info("Finished Refreshing Dirty Entries, amount: {}, took: {} ms", size, elapsedInMs);
  }

  @SuppressWarnings("UnusedReturnValue")
  @Nonnull
  private Optional<String> delete(@NonNull final Customer customer) {
    try {
      // The document id is built by CustomerSearchMapper.documentId from the entry type and the
      // numeric customer id. A term query on the _ID field then matches exactly that document.
      final String deleteQueryDocumentId = CustomerSearchMapper.documentId(this.indexEntryType(), customer.getId());
      this.indexService.deleteFromIndex(InternalQueryHelper.termQuery(ECustomerIndexField._ID, deleteQueryDocumentId));
      log.debug("Deleted Entity: {}", customer);
      return Optional.of(customer.getReferenceId());
    } catch (IOException e) {
      log.error("Error Deleting Entry from Index, error: {}", e.getMessage());
      return Optional.of(e.getMessage());
    }
  }

  @Nonnull
  private IndexResult index(@NonNull final Customer customer) throws IOException {
    // Each customer becomes one IndexDocument tagged with this route's entry type. The index
    // service's result is returned, and the single refresh ignores it.
    final IndexDocument indexDocument = this.customerSearchMapper.mapToDocument(customer, this.indexEntryType());
    return this.indexService.updateIndex(indexDocument);
  }

  @Nonnull
  private Iterable<IndexResult> index(@NonNull final Iterable<Customer> customers) throws IOException {
    // Maps and writes the whole batch in one updateIndex call. An IOException propagates to the
    // caller rather than being handled per customer.
    final Iterable<IndexDocument> indexDocuments = this.customerSearchMapper.mapToDocument(customers, this.indexEntryType());
    return this.indexService.updateIndex(indexDocuments);
  }

}
