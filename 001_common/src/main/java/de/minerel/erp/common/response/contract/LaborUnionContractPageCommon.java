/*
 * One page of labor union contracts; the full constructor forwards page index, page size, total
 * page count, total element count and items to PageCommon, and the empty one calls PageCommon's
 * empty constructor.
 */
package de.minerel.erp.common.response.contract;

import de.lanneria.common.response.PageCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema(description = "A Page of Labor Union Contracts")
public class LaborUnionContractPageCommon extends PageCommon<LaborUnionContractCommon> {

    public LaborUnionContractPageCommon() {
        super();
    }

    public LaborUnionContractPageCommon(final int page, final int size, final int totalPages, final long totalElements,
            final List<LaborUnionContractCommon> items) {
        super(page, size, totalPages, totalElements, items);
    }
}
