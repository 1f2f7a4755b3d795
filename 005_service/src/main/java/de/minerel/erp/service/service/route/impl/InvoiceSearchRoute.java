/*
 * Keeps the search index in line with invoices by implementing the hooks of AbstractSyncable for
 * the INVOICE entry type. InvoiceHandler reports whether dirty invoices exist and supplies them up
 * to a given maximum. refresh maps each invoice to an index document with InvoiceSearchMapper and
 * writes it through IndexService. finish then marks the processed invoices as indexed through the
 * handler and logs the count and the time taken.
 */
package de.minerel.erp.service.service.route.impl;

import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Streams;

import de.minerel.erp.service.configuration.NodeConfig;
import de.minerel.erp.service.model.jpa.invoice.Invoice;
import de.minerel.erp.service.model.search.EIndexEntryType;
import de.minerel.erp.service.model.search.EInvoiceIndexField;
import de.minerel.erp.service.model.search.IndexDocument;
import de.minerel.erp.service.model.search.IndexResult;
import de.minerel.erp.service.service.handler.InvoiceHandler;
import de.minerel.erp.service.service.mapper.InvoiceSearchMapper;
import de.minerel.erp.service.service.mapper.search.InternalQueryHelper;
import de.minerel.erp.service.service.route.AbstractSyncable;
import de.minerel.erp.service.service.service.search.IndexService;

import java.io.IOException;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import lombok.NonNull;
import lombok.extern.log4j.Log4j2;

import org.springframework.stereotype.Service;

@Service
@Log4j2
public class InvoiceSearchRoute extends AbstractSyncable<Invoice> {

    private final InvoiceHandler     invoiceHandler;
    private final InvoiceSearchMapper invoiceSearchMapper;
    private final IndexService       indexService;

    /**
     * Node configuration goes to the base class, while the other three collaborators are kept for
     * indexing and for the dirty-state queries.
     */
    public InvoiceSearchRoute(@NonNull final NodeConfig nodeConfig, @NonNull final InvoiceHandler invoiceHandler, @NonNull final InvoiceSearchMapper invoiceSearchMapper, @NonNull final IndexService indexService) {
        super(nodeConfig);
        this.invoiceHandler = invoiceHandler;
        this.invoiceSearchMapper = invoiceSearchMapper;
        this.indexService = indexService;
    }

    @Nonnull
    @Override
    public EIndexEntryType indexEntryType() {
        return EIndexEntryType.INVOICE;
    }

    @Nonnull
    @Override
    public Iterable<Invoice> refresh(@NonNull final Iterable<Invoice> itemStream) {
        // Invoices whose indexing fails are left out of the result. For example, a list of 5 with
        // 1 failure returns 4 invoices, in input order.
        ImmutableList.Builder<Invoice> entriesUpdatedBuilder = ImmutableList.builder();
        itemStream.forEach(invoice -> this.refresh(invoice).ifPresent(entriesUpdatedBuilder::add));
        return entriesUpdatedBuilder.build();
    }

    @Nonnull
    public Optional<Invoice> refresh(@NonNull final Invoice invoice) {
        // The reference id is read before the try block so it can be logged if indexing fails.
        final String entryId = invoice.getReferenceId();
        try {
            this.index(invoice);
            log.debug("Refreshed Entity: {} in Index", invoice);
            return Optional.of(invoice);
        } catch (Exception ioe) {
            log.error("Error Refreshing Index for EntryId: {}, Entry: {}", entryId, invoice, ioe);
            return Optional.empty();
        }
    }

    @Override
    public boolean dirty() {
        return invoiceHandler.dirty();
    }

    @Nonnull
    @Override
    public Iterable<Invoice> streamDirty(final int max) {
        // At most max invoices are returned per call.
        return this.invoiceHandler.dirtyPage(max);
    }

    @Override
    @Nonnull
    public Long id(@NonNull final Invoice item) {
        return item.getId();
    }

    @Override
    @Nonnull
    public Iterable<Long> ids(@NonNull final Iterable<Invoice> items) {
        // The ids are collected into a set, so duplicate invoices collapse: ids 3, 3 and 5 give
        // {3, 5}.
        return Streams.stream(items)
            .map(Invoice::getId)
            .collect(ImmutableSet.toImmutableSet());
    }

    @Override
    public void start() {
        log.info("Detected Dirty Entries (Invoice) - refreshing Entries in Index");
    }

    @Override
    public void finish(@NonNull final Iterable<Invoice> itemsProcessed, @NonNull final Stopwatch stopwatch) {
        final var amount = Iterables.size(itemsProcessed);
        final var took = stopwatch.elapsed(TimeUnit.MILLISECONDS);
        // Only the iterable passed in is marked as indexed, so which invoices leave the dirty
        // state depends on what the caller hands over.
        this.invoiceHandler.markIndexed(itemsProcessed);
        log.info("Finished Refreshing Dirty Entries (Invoice), amount: {}, took: {} ms", amount, took);
    }

    /**
     * Remove an Invoice from the Index.
     *
     * @param invoice Entity to be removed from Index.
     * @return Reference Id of the Entity that was removed, or the error message if it could not be removed.
     */
    @Nonnull
    private Optional<String> delete(@NonNull final Invoice invoice) {
        try {
            // The document id is derived from the entry type and the invoice id, and the delete
            // query matches it on the _ID field.
            final var documentId = InvoiceSearchMapper.documentId(this.indexEntryType(), invoice.getId());
            this.indexService.deleteFromIndex(InternalQueryHelper.termQuery(EInvoiceIndexField._ID, documentId));
            log.debug("Deleted Entity: {}", invoice);
            return Optional.of(invoice.getReferenceId());
        } catch (IOException e) {
            log.error("Error Deleting Entry (Invoice) from Index, error: {}", e.getMessage());
            return Optional.of(e.getMessage());
        }
    }

    /**
     * Index a single Invoice.
     *
     * @param invoice Invoice
     * @return IndexResult of the index update
     */
    @Nonnull
    private IndexResult index(@NonNull final Invoice invoice) throws IOException {
        final IndexDocument indexDocument = this.invoiceSearchMapper.mapToDocument(invoice, this.indexEntryType());
        return this.indexService.updateIndex(indexDocument);
    }

    /**
     * In bulk index all given invoices.
     *
     * @param invoices Iterable
     * @return Iterable
     */
    @Nonnull
    private Iterable<IndexResult> index(@NonNull final Iterable<Invoice> invoices) throws IOException {
        // All invoices are mapped first and then sent in one updateIndex call, so a mapping or I/O
        // error fails the whole batch.
        final Iterable<IndexDocument> indexDocuments = this.invoiceSearchMapper.mapToDocument(invoices, this.indexEntryType());
        return this.indexService.updateIndex(indexDocuments);
    }
}
