/*
 * Search hit for a stage, pairing the Lucene Document found with its score and the StageIndexEntry
 * built for it, all held by the SearchResultItem base. Outside this package and its subclasses,
 * instances come only from the static of factory, because one constructor is private and the other
 * protected.
 */
package de.minerel.erp.service.model.search;

import javax.annotation.Nonnull;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NonNull;

import org.apache.lucene.document.Document;

/**
 * immutable search result item for stage search
 *
 * @see SearchResultItem
 * @see Document
 * @see StageIndexEntry
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class StageSearchResultItem extends SearchResultItem<StageIndexEntry> {


	// ************************************************************************************************************************************************************
	// C'TOR
	// ************************************************************************************************************************************************************

	private StageSearchResultItem() {
		// deliberately
	}

	protected StageSearchResultItem(
			@NonNull final Document document,
			@NonNull final Float score,
			@NonNull final StageIndexEntry indexEntry) {
		super(document, score, indexEntry);
	}

	@Nonnull
	public static StageSearchResultItem of(
			@NonNull final Document document,
			@NonNull final Float score,
			@NonNull final StageIndexEntry indexEntry) {
		return new StageSearchResultItem( document, score, indexEntry );
	}
}
