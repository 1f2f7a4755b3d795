package de.minerel.erp.service.model.search;

import javax.annotation.Nonnull;

import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.ToString;

import org.apache.lucene.document.Document;

@ToString
@EqualsAndHashCode(callSuper = true)
public class SubProjectSearchResultItem extends SearchResultItem<SubProjectIndexEntry> {

    /**
     * No-argument constructor kept private so outside code must use the factory; it leaves
     * document, score and entry unset.
     */
    private SubProjectSearchResultItem() {
    }

    /**
     * @param document   the document of the search result item
     * @param score      the score of the document
     * @param indexEntry the index entry object of the index entry
     */
    protected SubProjectSearchResultItem(
            @NonNull final Document document,
            @NonNull final Float score,
            @NonNull final SubProjectIndexEntry indexEntry
    ) {
        // Lombok @NonNull checks reject a null document, score or entry before the superclass sees
        // them.
        super(document, score, indexEntry);
    }

    /**
     * @param document   the document of the search result item
     * @param score      the score of the document
     * @param indexEntry the index entry object of the index entry
     * @return the new search result item
     */
    @Nonnull
    public static SubProjectSearchResultItem of(
            @NonNull final Document document,
            @NonNull final Float score,
            @NonNull final SubProjectIndexEntry indexEntry
    ) {
        // Thin factory over the protected constructor; each call returns a new instance and the
        // null checks still apply.
        return new SubProjectSearchResultItem(
                document,
                score,
                indexEntry
        );
    }
}
