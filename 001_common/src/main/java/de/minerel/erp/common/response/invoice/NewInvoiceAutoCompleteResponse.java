/*
 * Wraps new invoice autocomplete items in the ListCommon shape; only the sized constructor is
 * public.
 */
package de.minerel.erp.common.response.invoice;

import de.lanneria.common.response.ListCommon;

import java.util.List;

public class NewInvoiceAutoCompleteResponse extends ListCommon<NewInvoiceAutoCompleteItemCommon> {

    private NewInvoiceAutoCompleteResponse() {
        super();
    }

    /**
     * Count and items go to ListCommon unchanged.
     */
    public NewInvoiceAutoCompleteResponse(final int size, final List<NewInvoiceAutoCompleteItemCommon> items) {
        super(size, items);
    }
}
