/*
 * Abstract base for paged search results. It holds the producing request, the total hit and page
 * counts, this page's items and timing data. Subclasses fix the item type and call the protected
 * constructor, which rejects null for every @NonNull field.
 */
package de.minerel.erp.service.model.search;

import de.minerel.erp.service.model.search.timing.TimingResult;

import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

@Getter
@ToString
@RequiredArgsConstructor(access = AccessLevel.PROTECTED)
public abstract class IndexSearchResult<V extends SearchResultItem> {

	@NonNull
	private final InternalSearchRequest searchRequest;

	private final long totalHits;

	private final int totalPages;

	@NonNull
	private final List<V> items;

	@NonNull
	private final TimingResult timing;
}
