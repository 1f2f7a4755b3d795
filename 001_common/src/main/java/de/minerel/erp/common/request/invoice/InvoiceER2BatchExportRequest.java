/*
 * Names the invoices for an ER2 batch export: the id Set holds no duplicates, and @NotNull rejects
 * a missing one under bean validation.
 */
package de.minerel.erp.common.request.invoice;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import java.util.Set;

import lombok.Getter;
import lombok.Setter;

public class InvoiceER2BatchExportRequest {


    @Schema(description = "Invoice Ids")
    @Getter @Setter
    @NotNull
    private Set<Long> invoiceIds;

}
