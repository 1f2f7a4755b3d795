/*
 * A page of release orders: page, size, total pages, total elements and items are handed unchanged
 * to the PageCommon constructor.
 */
package de.minerel.erp.common.response.measurement;

import de.lanneria.common.response.PageCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema(allOf = PageCommon.class, description = "Page of release orders")
public class ReleaseOrdersCommonV1 extends PageCommon<ReleaseOrderCommonV1> {

    /**
     * Private no-argument constructor that only reflection can reach.
     */
    private ReleaseOrdersCommonV1() {
        super();
    }

    public ReleaseOrdersCommonV1(final int page, final int size, final int totalPages, final long totalElements,
            final List<ReleaseOrderCommonV1> items) {
        super(page, size, totalPages, totalElements, items);
    }

}
