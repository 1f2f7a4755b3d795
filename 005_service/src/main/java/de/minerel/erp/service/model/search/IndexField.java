/*
 * Describes one searchable index field by name, with its related numeric fields and copy fields,
 * and it is also Translatable.
 */
package de.minerel.erp.service.model.search;

import de.minerel.erp.service.model.internal.message.Translatable;

import javax.annotation.Nonnull;

public interface IndexField extends Translatable {

	@Nonnull
	String fieldName();

	@Nonnull
	Iterable<IndexField> numericFields();

	@Nonnull
	Iterable<IndexField> copyFields();

}
