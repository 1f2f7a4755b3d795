/*
 * Groups the position buckets of one invoice update, custom positions in a flat Iterable and
 * measurement positions in a Multimap keyed by measurement; of null-checks all three fields.
 */
package de.minerel.erp.service.model.internal.invoice;

import com.google.common.collect.Multimap;

import de.minerel.erp.service.model.jpa.invoice.Invoice;
import de.minerel.erp.service.model.jpa.measurement.Measurement;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NonNull;

/**
 * The position buckets of one invoice update: custom positions, and measurement positions grouped by measurement.
 */
@Getter
@AllArgsConstructor(staticName = "of", access = AccessLevel.PUBLIC)
public class InvoicePositionsUpdateBucket {

    @NonNull
    private final Invoice invoice;
    @NonNull
    private final Iterable<InvoicePositionUpdateBucket> customPositionUpdateBuckets;
    /**
     * A key can hold several buckets; a measurement with none is absent, and get for it returns an
     * empty collection.
     */
    @NonNull
    private final Multimap<Measurement, InvoicePositionUpdateBucket> measurementInvoicePositionUpdateBuckets;
}
