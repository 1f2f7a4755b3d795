/*
 * Binds the shared list response to budget entries; both constructors only delegate to the parent,
 * the second passing size and items unchanged.
 */
package de.minerel.erp.service.model.external.psx;

import de.lanneria.common.response.ListCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema(
	description = "All PSX Order Numbers"
)
public class ExtPsxReleaseOrderBudgetListCommon
	extends ListCommon<ExtPsxReleaseOrderBudgetCommon> {

	public ExtPsxReleaseOrderBudgetListCommon() {
		// empty no-args constructor
	}

	public ExtPsxReleaseOrderBudgetListCommon(
		final int size,
		final List<ExtPsxReleaseOrderBudgetCommon> items
	) {
		super(
			size,
			items
		);
	}

}
