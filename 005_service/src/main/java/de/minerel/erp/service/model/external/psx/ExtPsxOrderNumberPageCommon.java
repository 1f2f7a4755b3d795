/*
 * Binds the generic page to order-number items; the constructor passes all five values unchanged
 * to the parent, and the generated no-args constructor uses the parent's protected one.
 */
package de.minerel.erp.service.model.external.psx;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@EqualsAndHashCode(callSuper = false)
@NoArgsConstructor
public class ExtPsxOrderNumberPageCommon
	extends ExtPsxPageCommon<ExtPsxOrderNumberCommon> {

	public ExtPsxOrderNumberPageCommon(
		final int page,
		final int size,
		final int totalPages,
		final long totalElements,
		final List<ExtPsxOrderNumberCommon> items
	) {
		super(
			page,
			size,
			totalPages,
			totalElements,
			items
		);
	}

}
