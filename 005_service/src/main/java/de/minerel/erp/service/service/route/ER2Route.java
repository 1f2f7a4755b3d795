/*
 * Turns an iterable of invoice entities into an iterable of ER2InvoiceOutputBucket values.
 */
package de.minerel.erp.service.service.route;

import de.minerel.erp.service.model.internal.quotation.ER2InvoiceOutputBucket;
import de.minerel.erp.service.model.jpa.invoice.Invoice;

import javax.annotation.Nonnull;

import lombok.NonNull;

public interface ER2Route {

  @Nonnull
  Iterable<ER2InvoiceOutputBucket> generate(
      @NonNull final Iterable<Invoice> invoices);

}
