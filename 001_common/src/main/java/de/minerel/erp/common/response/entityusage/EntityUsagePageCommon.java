/*
 * Presents one page of entity usages in the PageCommon shape; only the five-argument constructor
 * is public.
 */
package de.minerel.erp.common.response.entityusage;

import de.lanneria.common.response.PageCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema(allOf = PageCommon.class, description = "Paged List of Entity Usages")
public class EntityUsagePageCommon extends PageCommon<EntityUsageCommon> {

    /**
     * Private, so other code must supply all paging values; reflection can still use it.
     */
    private EntityUsagePageCommon() {
        super();
    }

    public EntityUsagePageCommon(final int page, final int size, final int totalPages, final long totalElements,
            final List<EntityUsageCommon> items) {
        super(page, size, totalPages, totalElements, items);
    }

}
