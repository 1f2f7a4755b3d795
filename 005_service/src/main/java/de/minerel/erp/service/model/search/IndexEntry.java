/*
 * Common contract for index records, each of which reports its EIndexEntryType, declared non-null.
 */
package de.minerel.erp.service.model.search;

import javax.annotation.Nonnull;

public interface IndexEntry {

	@Nonnull
	EIndexEntryType getIndexEntryType();

}
