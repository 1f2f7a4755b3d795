/*
 * Wraps the wages available per stage in the ListCommon response shape, with a public no-arg and a
 * sized constructor.
 */
package de.minerel.erp.common.response.employee.wagedistribution;

import de.lanneria.common.response.ListCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema(description = "Wages available per Stage")
public class StageWageListCommon extends ListCommon<StageWageCommon> {

    public StageWageListCommon() {
        super();
    }

    /**
     * Count and items go to ListCommon unchanged.
     */
    public StageWageListCommon(final int size, final List<StageWageCommon> items) {
        super(size, items);
    }
}
