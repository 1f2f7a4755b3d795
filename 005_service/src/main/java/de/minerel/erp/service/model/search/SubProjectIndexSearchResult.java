package de.minerel.erp.service.model.search;

import com.google.common.collect.ImmutableList;

import de.minerel.erp.service.model.search.timing.TimingResult;

import java.util.List;

import javax.annotation.Nonnull;

import lombok.NonNull;
import lombok.ToString;

/**
 * immutable search result object of sub projects
 */
@ToString
public class SubProjectIndexSearchResult extends IndexSearchResult<SubProjectSearchResultItem> {

    /**
     * @param searchRequest     the search request
     * @param totalHits         the total number of hits
     * @param totalPages        the total number of pages
     * @param searchResultItems the result items of the index query
     * @param timing            the time taken for the index query
     */
    public SubProjectIndexSearchResult(
            @NonNull final InternalSearchRequest searchRequest,
            final long totalHits,
            final int totalPages,
            @NonNull final List<SubProjectSearchResultItem> searchResultItems,
            @NonNull final TimingResult timing
    ) {
        // Lombok @NonNull makes this constructor throw NullPointerException on a null request,
        // item list or timing before delegating.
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
    public static SubProjectIndexSearchResult of(
            @NonNull final InternalSearchRequest searchRequest,
            final long totalHits,
            final int totalPages,
            @NonNull final List<SubProjectSearchResultItem> items,
            @NonNull final TimingResult timingResult
    ) {
        // Copying into an ImmutableList keeps later changes to the caller's list out of the
        // result; copyOf throws on null elements.
        return new SubProjectIndexSearchResult(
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
        // Reflects the items on this page only, so it can be true while totalHits is above zero,
        // e.g. a page past the last one.
        return this.getItems()
                   .isEmpty();
    }
}
