/*
 * Typed result of a stage search, carrying the originating request, the total hit and page counts,
 * the StageSearchResultItem list and the timing measurement, all passed to the IndexSearchResult
 * base. The of factory copies the items into an ImmutableList, so later changes to the caller's
 * list don't reach the result.
 */
package de.minerel.erp.service.model.search;

import com.google.common.collect.ImmutableList;

import de.minerel.erp.service.model.search.timing.TimingResult;

import java.util.List;

import javax.annotation.Nonnull;

import lombok.NonNull;
import lombok.ToString;

@ToString
public class StageIndexSearchResult extends IndexSearchResult<StageSearchResultItem> {

    @SuppressWarnings("squid:S1172")
    public StageIndexSearchResult(@NonNull final InternalSearchRequest searchRequest,
                                  final long totalHits,
                                  final int totalPages,
                                  @NonNull final List<StageSearchResultItem> searchResultItems,
                                  @NonNull final TimingResult timing) {
        super(searchRequest,totalHits,totalPages,searchResultItems, timing);
    }

    /**
     * create new instance with immutable list
     */
    @Nonnull
    public static StageIndexSearchResult of(@NonNull final InternalSearchRequest searchRequest,
                                            final long totalHits,
                                            final int totalPages,
                                            @NonNull final List<StageSearchResultItem> items,
                                            @NonNull final TimingResult timingResult) {
        // ImmutableList.copyOf also throws NullPointerException if any item in the list is null.
        return new StageIndexSearchResult( searchRequest, totalHits, totalPages, ImmutableList.copyOf(items), timingResult);
    }

    /**
     * Looks only at the held items, not at totalHits or totalPages.
     */
    public boolean isEmpty() {
        return this.getItems().isEmpty();
    }

}
