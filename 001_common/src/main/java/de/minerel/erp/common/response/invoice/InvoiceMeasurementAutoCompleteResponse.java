/*
 * Wraps invoice measurement autocomplete items in the ListCommon shape; code outside the class
 * builds it only through the sized constructor.
 */
package de.minerel.erp.common.response.invoice;

import de.lanneria.common.response.ListCommon;

import java.util.List;

public class InvoiceMeasurementAutoCompleteResponse extends ListCommon<InvoiceMeasurementAutoCompleteItemCommon> {

    private InvoiceMeasurementAutoCompleteResponse() {
        super();
    }

    /**
     * Count and items go to ListCommon unchanged.
     */
    public InvoiceMeasurementAutoCompleteResponse(final int size, final List<InvoiceMeasurementAutoCompleteItemCommon> items) {
        super(size, items);
    }
}
