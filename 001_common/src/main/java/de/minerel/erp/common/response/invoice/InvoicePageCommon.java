/*
 * Presents one page of invoices in the PageCommon shape; the private no-arg constructor leaves the
 * five-argument one as the public way to build it.
 */
package de.minerel.erp.common.response.invoice;

import de.lanneria.common.response.ListCommon;
import de.lanneria.common.response.PageCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema(allOf = ListCommon.class, description = "A page of invoices")
public class InvoicePageCommon extends PageCommon<InvoiceCommon> {

    private InvoicePageCommon() {
        super();
    }

    /**
     * Page, size, total pages, total elements and items go to PageCommon unchanged.
     */
    public InvoicePageCommon(final int page, final int size, final int totalPages, final long totalElements,
                             final List<InvoiceCommon> items) {
        super(page, size, totalPages, totalElements, items);
    }
}
