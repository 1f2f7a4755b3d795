/*
 * Paged response of PSS release orders. It only forwards paging values and items to PageCommon.
 */
package de.minerel.erp.common.response.pss;

import de.lanneria.common.response.PageCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema(allOf = PageCommon.class, description = "Page of PSS release orders")
public class PssReleaseOrdersCommon extends PageCommon<PssReleaseOrderCommon> {

    /**
     * Private, so outside code must supply all five paging values.
     */
    private PssReleaseOrdersCommon() {
        super();
    }

    /**
     * No checks here; the values go to PageCommon as given.
     */
    public PssReleaseOrdersCommon(final int page, final int size, final int totalPages, final long totalElements,
            final List<PssReleaseOrderCommon> items) {
        super(page, size, totalPages, totalElements, items);
    }

}
