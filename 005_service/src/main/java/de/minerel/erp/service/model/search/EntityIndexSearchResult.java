/*
 * Search result for entity queries: it fixes IndexSearchResult's item type to
 * EntitySearchResultItem and adds a factory and an emptiness check. The factory copies the items
 * into an immutable list. The public constructor keeps whatever list it is given.
 */
package de.minerel.erp.service.model.search;

import com.google.common.collect.ImmutableList;

import de.minerel.erp.service.model.search.timing.TimingResult;

import java.util.List;

import javax.annotation.Nonnull;

import lombok.NonNull;
import lombok.ToString;

@ToString
public class EntityIndexSearchResult extends IndexSearchResult<EntitySearchResultItem> {

	public EntityIndexSearchResult(
			@NonNull final InternalSearchRequest searchRequest,
			final long totalHits,
			final int totalPages,
			@NonNull final List<EntitySearchResultItem> searchResultItems,
			@NonNull final TimingResult timing
	) {
		super( searchRequest, totalHits, totalPages, searchResultItems, timing );
	}

	@Nonnull
	public static EntityIndexSearchResult of(
			@NonNull final InternalSearchRequest searchRequest,
			final long totalHits,
			final int totalPages,
			@NonNull final List<EntitySearchResultItem> items,
			@NonNull final TimingResult timingResult
	) {
		// ImmutableList.copyOf throws NullPointerException on any null element, and later changes
		// to the caller's list do not reach this result.
		return new EntityIndexSearchResult( searchRequest, totalHits, totalPages, ImmutableList.copyOf( items ), timingResult );
	}

	/**
	 * This checks the held items, not totalHits, so it speaks for this page alone.
	 */
	public boolean isEmpty() {
		return this.getItems().isEmpty();
	}
}
