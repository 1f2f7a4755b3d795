/*
 * Describes one page of results of any item type: requested page and size, total page and item
 * counts, and the items. Only getters are generated, so values come through the constructors; the
 * protected no-args one, used by subclasses, leaves the counts at zero and items null.
 */
package de.minerel.erp.service.model.external.psx;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import static io.swagger.v3.oas.annotations.media.Schema.AccessMode.READ_ONLY;

@Getter
@ToString
@EqualsAndHashCode
@Schema(
	description = "The Paging Pax Class"
)
public class ExtPsxPageCommon<T> {

	@Schema(
		requiredMode = Schema.RequiredMode.REQUIRED,
		description = "The Requested Page",
		accessMode = READ_ONLY
	)
	private int    page;
	@Schema(
		accessMode = READ_ONLY,
		requiredMode = Schema.RequiredMode.REQUIRED,
		description = "The Requested Size"
	)
	private int    size;
	@Schema(
		accessMode = READ_ONLY,
		requiredMode = Schema.RequiredMode.REQUIRED,
		description = "The Resulting Pages for the requested Size"
	)
	private int    totalPages;
	@Schema(
		accessMode = READ_ONLY,
		requiredMode = Schema.RequiredMode.REQUIRED,
		description = "The Resulting Amount of Items"
	)
	private long   totalElements;
	@Schema(
		accessMode = READ_ONLY,
		requiredMode = Schema.RequiredMode.REQUIRED,
		description = "The Resulting Items"
	)
	private List<T> items;

	/**
	 * Keeps the caller's list reference and checks nothing, so for 45 items at size 20 the caller
	 * must pass totalPages 3 itself.
	 */
	public ExtPsxPageCommon(
		final int page,
		final int size,
		final int totalPages,
		final long totalElements,
		final List<T> items
	) {
		this.page = page;
		this.size = size;
		this.totalPages = totalPages;
		this.totalElements = totalElements;
		this.items = items;
	}

	protected ExtPsxPageCommon() {
		// empty generic constructor
	}

}
