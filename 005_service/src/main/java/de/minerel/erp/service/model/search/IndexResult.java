/*
 * Immutable pair of a root IndexResultItem and its child items. It can only be obtained through of
 * or the shared EMPTY value, because the constructor is private.
 */
package de.minerel.erp.service.model.search;

import com.google.common.collect.ImmutableList;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class IndexResult {

	@NonNull
	private final IndexResultItem root;

	@NonNull
	private final Iterable<IndexResultItem> children;

	public static IndexResult EMPTY = new IndexResult(
			IndexResultItem.EMPTY,
			ImmutableList.of()
	);

	/**
	 * A null root or children throws NullPointerException from the Lombok checks. The children
	 * iterable is stored as given, not copied.
	 */
	public static IndexResult of(
			@NonNull final IndexResultItem root,
			@NonNull final Iterable<IndexResultItem> children
	) {
		return new IndexResult( root, children );
	}
}
