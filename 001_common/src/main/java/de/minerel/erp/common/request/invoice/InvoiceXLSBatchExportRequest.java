/*
 * Request body listing invoices to export together as XLS. The id set must be non-null, and being
 * a set, it holds each id only once.
 */
package de.minerel.erp.common.request.invoice;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import java.util.Set;

public class InvoiceXLSBatchExportRequest {

    @Schema( description = "Invoice Ids" )
    @NotNull
    private Set<Long> invoiceIds;

    public Set<Long> getInvoiceIds () {

        return this.invoiceIds;
    }

    public void setInvoiceIds ( final Set<Long> invoiceIds ) {

        this.invoiceIds = invoiceIds;
    }
}
