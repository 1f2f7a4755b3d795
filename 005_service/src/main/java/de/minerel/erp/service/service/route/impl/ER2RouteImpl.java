/*
 * Builds ER2 output files from invoices, grouped by output type. postConstruct first indexes each
 * injected ER2InvoiceService under every invoice type it reports. generate then passes each
 * invoice to all services registered for its type, collects their row sets per output type, and
 * flattens each group into one byte-array bucket. An invoice whose type has no service aborts the
 * whole call.
 */
package de.minerel.erp.service.service.route.impl;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Multimap;
import com.google.common.collect.Streams;

import de.minerel.erp.service.helper.ER2Helper;
import de.minerel.erp.service.model.internal.quotation.EER2OutputType;
import de.minerel.erp.service.model.internal.quotation.ER2InvoiceOutputBucket;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceType;
import de.minerel.erp.service.model.jpa.invoice.Invoice;
import de.minerel.erp.service.service.route.ER2Route;
import de.minerel.erp.service.service.service.er2.ER2InvoiceService;

import jakarta.annotation.PostConstruct;

import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.NotImplementedException;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class ER2RouteImpl implements ER2Route {

    private final List<ER2InvoiceService> er2InvoiceServices;

    /**
     * postConstruct replaces this with an immutable multimap, so generate depends on postConstruct
     * having run first.
     */
    private Multimap<EInvoiceType, ER2InvoiceService> er2ServiceMap = ArrayListMultimap.create();

    @PostConstruct
    private void postConstruct() {
        final ImmutableMultimap.Builder<EInvoiceType, ER2InvoiceService> builder = ImmutableMultimap.builder();

        this.er2InvoiceServices.forEach(er2Service -> {
            final Iterable<EInvoiceType> invoiceTypes = er2Service.getInvoiceTypes();
            // One service may register under several types, and several services may share a type.
            // Each service/type pair becomes its own entry, so one invoice can feed several
            // outputs.
            invoiceTypes.forEach(invoiceType -> builder.put(invoiceType, er2Service));
        });

        this.er2ServiceMap = builder.build();
    }

    @Override
    @Nonnull
    public Iterable<ER2InvoiceOutputBucket> generate(@NonNull final Iterable<Invoice> invoices) {

        // The multimap keeps every row set put under a key in insertion order, so rows from
        // different invoices that share an output type end up in one group.
        final ImmutableMultimap.Builder<EER2OutputType, Iterable<Iterable<String>>> rowsBuilder = ImmutableMultimap.builder();

        for (final Invoice invoice : invoices) {
            final EInvoiceType invoiceType = invoice.getInvoiceType();
            if (this.er2ServiceMap.containsKey(invoiceType)) {
                final Iterable<ER2InvoiceService> er2InvoiceServices = this.er2ServiceMap.get(invoiceType);
                for (final ER2InvoiceService er2InvoiceService : er2InvoiceServices) {
                    final EER2OutputType outputType = er2InvoiceService.getOutputType();
                    final Iterable<Iterable<String>> er2Rows = er2InvoiceService.generate(invoice);
                    rowsBuilder.put(outputType, er2Rows);
                }
            } else {
                // Throwing here discards all rows built so far; no partial buckets are returned.
                // An empty invoice list gives an empty result.
                throw new NotImplementedException(String.format("Invoice Type: %s not implemented for ER2", invoiceType));
            }
        }

        final ImmutableMultimap<EER2OutputType, Iterable<Iterable<String>>> build = rowsBuilder.build();

        // Keys iterate in the order each output type was first put, so buckets come back in that
        // order.
        final ImmutableSet<EER2OutputType> eer2OutputTypes = build.keySet();

        final ImmutableList.Builder<ER2InvoiceOutputBucket> bucketBuilder = ImmutableList.builder();

        for (final EER2OutputType eer2OutputType : eer2OutputTypes) {

            final ImmutableCollection<Iterable<Iterable<String>>> iterables = build.get(eer2OutputType);

            // Concatenates the row lists of each invoice in turn: two invoices with 2 and 3 rows
            // give one list of 5 rows for that output type.
            final Iterable<Iterable<String>> collect = iterables.stream()
                                                                       .flatMap(Streams::stream)
                                                                       .collect(Collectors.toList());

            // Each output type's combined rows are converted into one byte array, so every output
            // type yields one bucket.
            final byte[] bytes = ER2Helper.asBytes(collect);

            bucketBuilder.add(ER2InvoiceOutputBucket.of(eer2OutputType, bytes));
        }

        return bucketBuilder.build();
    }
}
