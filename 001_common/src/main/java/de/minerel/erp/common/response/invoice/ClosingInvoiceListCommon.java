/*
 * Typed list response of closing invoices, built on ListCommon, with one shared empty instance.
 */
package de.minerel.erp.common.response.invoice;

import com.google.common.collect.ImmutableList;

import de.lanneria.common.response.ListCommon;

import java.util.List;

import javax.annotation.Nonnull;

public class ClosingInvoiceListCommon extends ListCommon<ClosingInvoiceCommon>
{

    /**
     * Built once with size 0 and an immutable empty list, and empty() hands this same object to
     * every caller.
     */
    private static final ClosingInvoiceListCommon EMPTY = new ClosingInvoiceListCommon(0, ImmutableList.of());

    private ClosingInvoiceListCommon()
    {
        super();
    }

    public ClosingInvoiceListCommon(final int size, final List<ClosingInvoiceCommon> items)
    {
        super(size, items);
    }

    public static @Nonnull ClosingInvoiceListCommon empty()
    {
        return EMPTY;
    }

}
