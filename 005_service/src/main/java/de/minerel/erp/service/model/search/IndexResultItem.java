/*
 * A result item with no state; the private constructor leaves EMPTY as the only instance.
 */
package de.minerel.erp.service.model.search;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@EqualsAndHashCode
@ToString
public class IndexResultItem {

	public static final IndexResultItem EMPTY = new IndexResultItem();

	private IndexResultItem() {
	}
}
