/*
 * Wraps labor union wage group rates in the ListCommon response shape; code outside the class
 * builds instances only through the sized constructor.
 */
package de.minerel.erp.common.response.contract;

import de.lanneria.common.response.ListCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema(description = "List of Labor Union Wage Group Rates")
public class LaborUnionWageGroupRateListCommon extends ListCommon<LaborUnionWageGroupRateCommon> {

    /**
     * Private and never called in code, hence the suppressed warning; reflection can still reach
     * it.
     */
    @SuppressWarnings("unused")
    private LaborUnionWageGroupRateListCommon() {
    }

    public LaborUnionWageGroupRateListCommon(final int size, final List<LaborUnionWageGroupRateCommon> items) {
        super(size, items);
    }
}
