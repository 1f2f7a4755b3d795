/*
 * Carries the outcome of one measurement search: the request it answered, the total hit and page
 * counts, the items returned and timing data, all stored by IndexSearchResult. Callers build it
 * through of, which copies the items into an immutable list, and can test it with isEmpty.
 */
package de.minerel.erp.service.model.search;

import com.google.common.collect.ImmutableList;

import de.minerel.erp.service.model.search.timing.TimingResult;

import java.util.List;

import javax.annotation.Nonnull;

import lombok.NonNull;
import lombok.ToString;

@ToString
public class MeasurementIndexSearchResult extends IndexSearchResult<MeasurementSearchResultItem>
{

    /**
     * Hands the list on as given, without the copy that of makes.
     */
    public MeasurementIndexSearchResult(
            @NonNull final InternalSearchRequest searchRequest,
            final long totalHits,
            final int totalPages,
            @NonNull final List<MeasurementSearchResultItem> searchResultItems,
            @NonNull final TimingResult timing
    )
    {
        super(searchRequest, totalHits, totalPages, searchResultItems, timing);
    }

    @Nonnull
    public static MeasurementIndexSearchResult of(
            @NonNull final InternalSearchRequest searchRequest,
            final long totalHits,
            final int totalPages,
            @NonNull final List<MeasurementSearchResultItem> items,
            @NonNull final TimingResult timingResult)
    {
        // ImmutableList.copyOf detaches the result from the caller's list, so later changes to
        // that list do not show here; a null element throws NullPointerException.
        return new MeasurementIndexSearchResult(
                searchRequest,
                totalHits,
                totalPages,
                ImmutableList.copyOf(items),
                timingResult
        );
    }

    /**
     * Looks only at the item list, not at totalHits.
     */
    public boolean isEmpty()
    {
        return getItems().isEmpty();
    }


}
