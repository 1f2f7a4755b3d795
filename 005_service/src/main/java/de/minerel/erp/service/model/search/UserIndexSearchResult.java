package de.minerel.erp.service.model.search;

import com.google.common.collect.ImmutableList;

import de.minerel.erp.service.model.search.timing.TimingResult;

import java.util.List;

import javax.annotation.Nonnull;

import lombok.NonNull;
import lombok.ToString;

/**
 * immutable search result object of user info entities
 */
@ToString
public class UserIndexSearchResult extends IndexSearchResult<UserSearchResultItem> {

    /**
     * @param searchRequest     the search request
     * @param totalHits         the total number of hits
     * @param totalPages        the total number of pages
     * @param searchResultItems the result items of the index query
     * @param timing            the time taken for the index query
     */
    public UserIndexSearchResult(
            @NonNull final InternalSearchRequest searchRequest,
            final long totalHits,
            final int totalPages,
            @NonNull final List<UserSearchResultItem> searchResultItems,
            @NonNull final TimingResult timing
    ) {
        // Lombok @NonNull makes this constructor throw NullPointerException on a null request,
        // item list or timing.
        super(searchRequest, totalHits, totalPages, searchResultItems, timing);
    }

    /**
     * @param searchRequest the search request
     * @param totalHits     the total number of hits
     * @param totalPages    the total number of pages
     * @param items         the result items of the index query
     * @param timingResult  the time taken for the index query
     * @return the index search result object holding an immutable copy of the items
     */
    @Nonnull
    public static UserIndexSearchResult of(
            @NonNull final InternalSearchRequest searchRequest,
            final long totalHits,
            final int totalPages,
            @NonNull final List<UserSearchResultItem> items,
            @NonNull final TimingResult timingResult
    ) {
        // Copying into an ImmutableList detaches the result from the caller's list; copyOf also
        // rejects null elements.
        return new UserIndexSearchResult(
                searchRequest,
                totalHits,
                totalPages,
                ImmutableList.copyOf(items),
                timingResult
        );
    }

    /**
     * @return <code>true</code> if there are no search result items, else <code>false</code>
     */
    public boolean isEmpty() {
        // Only checks the items held here, so it may be true while totalHits is nonzero, e.g. on
        // an out-of-range page.
        return this.getItems()
                   .isEmpty();
    }
}
