/*
 * Wraps one measurement hit from a Lucene search: the matched Document, its relevance score and
 * the MeasurementIndexEntry, all stored by SearchResultItem. The static of factory is the public
 * way to build one and forwards to the protected constructor.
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
public class MeasurementSearchResultItem extends SearchResultItem<MeasurementIndexEntry>
{

    /**
     * Runs SearchResultItem's no-argument constructor, so all three fields stay null.
     */
    private MeasurementSearchResultItem()
    {
    }

    protected MeasurementSearchResultItem(
            @NonNull final Document document,
            @NonNull final Float score,
            @NonNull final MeasurementIndexEntry indexEntry
    )
    {
        super(document, score, indexEntry);
    }

    @Nonnull
    public static MeasurementSearchResultItem of(
            @NonNull final Document document,
            @NonNull final Float score,
            @NonNull final MeasurementIndexEntry measurementIndexEntry
    )
    {
        return new MeasurementSearchResultItem(document, score, measurementIndexEntry);
    }
}
