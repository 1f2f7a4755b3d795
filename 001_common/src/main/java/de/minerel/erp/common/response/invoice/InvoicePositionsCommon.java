/*
 * Wraps invoice positions in the generic ListCommon response. Both constructors only delegate, and
 * size is forwarded unchanged rather than computed from the items.
 */
package de.minerel.erp.common.response.invoice;

import de.lanneria.common.response.ListCommon;

import java.util.List;

public class InvoicePositionsCommon extends ListCommon<InvoicePositionCommon> {

    public InvoicePositionsCommon() {
    }

    public InvoicePositionsCommon(final int size, final List<InvoicePositionCommon> items) {
        super(size, items);
    }

}
