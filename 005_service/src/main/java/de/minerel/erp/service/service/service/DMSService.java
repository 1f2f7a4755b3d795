package de.minerel.erp.service.service.service;

import de.minerel.erp.service.model.internal.dms.InvoiceDMSBucket;
import de.minerel.erp.service.model.internal.dms.InvoiceDMSResult;

import java.nio.file.Path;

import javax.annotation.Nonnull;

import lombok.NonNull;

/**
 * Contract for pushing an invoice bucket together with a file path and getting back an
 * InvoiceDMSResult.
 */
public interface DMSService {
    @Nonnull
    InvoiceDMSResult pushSilent(@NonNull final InvoiceDMSBucket invoiceDMSBucket, @NonNull final Path path);
}
