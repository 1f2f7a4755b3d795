/*
 * Holds one entity hit: a Lucene Document, its score and the EntityIndexEntry belonging to it,
 * built on SearchResultItem. Equality also compares the superclass state because of callSuper.
 */
package de.minerel.erp.service.model.search;

import javax.annotation.Nonnull;

import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.ToString;

import org.apache.lucene.document.Document;

@ToString
@EqualsAndHashCode(callSuper = true)
public class EntitySearchResultItem extends SearchResultItem<EntityIndexEntry> {

	private EntitySearchResultItem() {
		super();
	}

	protected EntitySearchResultItem(
			@NonNull final Document document,
			@NonNull final Float score,
			@NonNull final EntityIndexEntry indexEntry
	) {
		super( document, score, indexEntry );
	}

	@Nonnull
	public static EntitySearchResultItem of(
			@NonNull final Document document,
			@NonNull final Float score,
			@NonNull final EntityIndexEntry indexEntry
	) {
		return new EntitySearchResultItem( document, score, indexEntry );
	}

}
