/*
 * Typed list response of invoice attachments, built on ListCommon, with one shared empty instance.
 */
package de.minerel.erp.common.response.invoice;

import com.google.common.collect.ImmutableList;

import de.lanneria.common.response.ListCommon;

import java.util.List;

import javax.annotation.Nonnull;

public class InvoiceAttachmentListCommon extends ListCommon<InvoiceAttachmentCommon>
{

    /**
     * Built once with size 0 and an immutable empty list. Every empty() call returns this same
     * object, so callers must not modify it.
     */
    private static final InvoiceAttachmentListCommon EMPTY = new InvoiceAttachmentListCommon(0, ImmutableList.of());

    private InvoiceAttachmentListCommon()
    {
        super();
    }

    public InvoiceAttachmentListCommon(final int size, final List<InvoiceAttachmentCommon> items)
    {
        super(size, items);
    }

    public static @Nonnull InvoiceAttachmentListCommon empty()
    {
        return EMPTY;
    }

}
