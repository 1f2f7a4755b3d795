/*
 * Immutable paging request around a PreparedQuery. The private constructor forces callers through
 * the validating factory.
 */
package de.minerel.erp.service.model.search;

import lombok.NonNull;
import lombok.ToString;

@ToString
public class InternalSearchRequest {

	@NonNull
	private final PreparedQuery preparedQuery;

	private final int page;

	private final int size;

	private InternalSearchRequest(
			@NonNull final PreparedQuery preparedQuery,
			final int page,
			final int size
	) {
		this.preparedQuery = preparedQuery;
		this.page = page;
		this.size = size;
	}

	/**
	 * The page and size are validated before construction. For example, of(q, 0, 20) succeeds,
	 * while of(q, -1, 20) or of(q, 0, 0) throw IllegalArgumentException. A null query throws
	 * NullPointerException from Lombok's check.
	 */
	@NonNull
	public static InternalSearchRequest of(
			@NonNull final PreparedQuery preparedQuery,
			final int page,
			final int size
	) {
		if ( page < 0 ) {
			throw new IllegalArgumentException( "page must be >= 0" );
		}
		if ( size <= 0 ) {
			throw new IllegalArgumentException( "size must be > 0" );
		}
		return new InternalSearchRequest( preparedQuery, page, size );
	}

	@NonNull
	public PreparedQuery getPreparedQuery() {
		return this.preparedQuery;
	}

	public int getPage() {
		return this.page;
	}

	public int getSize() {
		return this.size;
	}
}
