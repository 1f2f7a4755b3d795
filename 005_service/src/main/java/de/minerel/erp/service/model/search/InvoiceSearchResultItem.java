/*
 * Wraps one invoice hit from a Lucene search: the matched Document, its relevance score and the
 * InvoiceIndexEntry, all stored by SearchResultItem. The static of factory is the public way to
 * build one and forwards to the protected constructor.
 */
package de.minerel.erp.service.model.search;

import javax.annotation.Nonnull;

import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.ToString;

import org.apache.lucene.document.Document;

/**
 * Equality and hash code take in the three superclass fields, as this class adds none of its own.
 */
@EqualsAndHashCode(callSuper = true)
@ToString
public class InvoiceSearchResultItem extends SearchResultItem<InvoiceIndexEntry>
{

    /**
     * Runs SearchResultItem's no-argument constructor, so all three fields stay null.
     */
    private InvoiceSearchResultItem()
    {
    }

    protected InvoiceSearchResultItem(
            @NonNull final Document document,
            @NonNull final Float score,
            @NonNull final InvoiceIndexEntry indexEntry
    )
    {
        super(document, score, indexEntry);
    }

    @Nonnull
    public static InvoiceSearchResultItem of(
            @NonNull final Document document,
            @NonNull final Float score,
            @NonNull final InvoiceIndexEntry measurementIndexEntry
    )
    {
        return new InvoiceSearchResultItem(document, score, measurementIndexEntry);
    }
}
