/*
 * Base for typed search hits: it holds the Lucene Document, its score and an index entry of type
 * T. Lombok adds getters, equals over all three fields and toString.
 */
package de.minerel.erp.service.model.search;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

import org.apache.lucene.document.Document;

@Getter
@EqualsAndHashCode
@ToString
public abstract class SearchResultItem<T>
{

    @NonNull
    private Document document;
    @NonNull
    private Float   score;
    @NonNull
    private T       indexEntry;

    protected SearchResultItem()
    {
    }

    protected SearchResultItem(
            @NonNull final Document document,
            @NonNull final Float score,
            @NonNull final T indexEntry
    )
    {
        this.document = document;
        this.score = score;
        this.indexEntry = indexEntry;
    }
}
