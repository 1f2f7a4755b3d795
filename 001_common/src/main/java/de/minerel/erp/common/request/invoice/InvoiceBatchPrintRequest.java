/*
 * Lists the invoice ids to print in one batch: the Set drops duplicates, and @NotNull rejects a
 * missing list during bean validation.
 */
package de.minerel.erp.common.request.invoice;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import java.util.Set;

import lombok.Getter;
import lombok.Setter;

public class InvoiceBatchPrintRequest {

    @Schema(description = "Invoice Ids")
    @Getter @Setter
    @NotNull
    private Set<Long> invoiceIds;


}
