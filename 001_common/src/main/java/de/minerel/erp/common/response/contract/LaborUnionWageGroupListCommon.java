/*
 * Wraps the wage groups of a labor union contract in the shared ListCommon response shape and adds
 * no fields of its own.
 */
package de.minerel.erp.common.response.contract;

import de.lanneria.common.response.ListCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema(description = "Wage Groups of a Labor Union Contract")
public class LaborUnionWageGroupListCommon extends ListCommon<LaborUnionWageGroupCommon> {

    public LaborUnionWageGroupListCommon() {
        super();
    }

    /**
     * Hands the count and items to ListCommon unchanged; the count is not derived from the list
     * here.
     */
    public LaborUnionWageGroupListCommon(final int size, final List<LaborUnionWageGroupCommon> items) {
        super(size, items);
    }
}
