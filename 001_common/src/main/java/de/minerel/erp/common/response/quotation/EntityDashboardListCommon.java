/*
 * List response of dashboard entries for QEntities. It wraps them in ListCommon with a size.
 */
package de.minerel.erp.common.response.quotation;

import de.lanneria.common.response.ListCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema(allOf = ListCommon.class, description = "All QEntities of the Dashboard")
public class EntityDashboardListCommon extends ListCommon<EntityDashboardCommon> {

    private EntityDashboardListCommon() {
        super();
    }

    /**
     * Forwards both values to ListCommon without checking them.
     */
    public EntityDashboardListCommon(final int size, final List<EntityDashboardCommon> items) {
        super(size, items);
    }

}
