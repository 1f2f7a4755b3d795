package de.minerel.erp.service.model.search;

import javax.annotation.Nonnull;

import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.ToString;

import org.apache.lucene.document.Document;

@ToString
@EqualsAndHashCode(callSuper = true)
public class UserSearchResultItem extends SearchResultItem<UserIndexEntry> {

    /**
     * Private no-argument constructor, reachable only from this class; fields stay unset and the
     * factory is the public path.
     */
    private UserSearchResultItem() {
    }

    /**
     * @param document   the document of the search result item
     * @param score      the score of the document
     * @param indexEntry the index entry object of the index entry
     */
    protected UserSearchResultItem(
            @NonNull final Document document,
            @NonNull final Float score,
            @NonNull final UserIndexEntry indexEntry
    ) {
        // Lombok @NonNull checks throw on a null document, score or entry before delegating.
        super(document, score, indexEntry);
    }

    /**
     * @param document   the document of the search result item
     * @param score      the score of the document
     * @param indexEntry the index entry object of the index entry
     * @return the new search result item
     */
    @Nonnull
    public static UserSearchResultItem of(
            @NonNull final Document document,
            @NonNull final Float score,
            @NonNull final UserIndexEntry indexEntry
    ) {
        // Factory wrapping the protected constructor; every call yields a new item with the same
        // null checks.
        return new UserSearchResultItem(
                document,
                score,
                indexEntry
        );
    }
}
