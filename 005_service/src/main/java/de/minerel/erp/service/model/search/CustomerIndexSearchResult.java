/*
 * Holds one customer search outcome: the request it answered, hit and page totals, the matched
 * items and timing, all handed to the generic IndexSearchResult base.
 */
package de.minerel.erp.service.model.search;

import com.google.common.collect.ImmutableList;

import de.minerel.erp.service.model.search.timing.TimingResult;

import java.util.List;

import javax.annotation.Nonnull;

import lombok.NonNull;
import lombok.ToString;

@ToString
public class CustomerIndexSearchResult extends IndexSearchResult<CustomerSearchResultItem> {

  public CustomerIndexSearchResult(@NonNull final InternalSearchRequest searchRequest,
                                   final long totalHits,
                                   final int totalPages,
                                   @NonNull final List<CustomerSearchResultItem> searchResultItems,
                                   @NonNull final TimingResult timing) {
    super(searchRequest, totalHits, totalPages, searchResultItems, timing);
  }

  /**
   * Preferred factory: unlike the constructor, it snapshots items with ImmutableList.copyOf, so
   * later changes to the caller's list do not leak in, and a null element fails here with
   * NullPointerException.
   */
  public static @Nonnull CustomerIndexSearchResult of(@NonNull final InternalSearchRequest searchRequest,
                                                      final long totalHits,
                                                      final int totalPages,
                                                      @NonNull final List<CustomerSearchResultItem> items,
                                                      @NonNull final TimingResult timingResult) {
    return new CustomerIndexSearchResult(searchRequest, totalHits, totalPages, ImmutableList.copyOf(items), timingResult);
  }

  /**
   * Checks only the item list from getItems, not totalHits.
   */
  public boolean isEmpty() {
    return getItems().isEmpty();
  }

}
