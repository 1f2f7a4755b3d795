/*
 * Wraps one page of release orders for the external PSX model by fixing the item type of
 * ExtPsxPageCommon to ExtPsxReleaseOrderCommon. Both constructors only delegate to the parent.
 */
package de.minerel.erp.service.model.external.psx;

import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.List;

/**
 * Access Object
 * Common
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class ExtPsxReleaseOrderPageCommon extends ExtPsxPageCommon<ExtPsxReleaseOrderCommon> {


    /**
     * CDTOR
     */
    public ExtPsxReleaseOrderPageCommon() {
        super();
    }

    /**
     * Arguments go to the parent in the same order: page index, page size, page count, total
     * element count, then the items on this page.
     */
    public ExtPsxReleaseOrderPageCommon(final int page,
                                        final int size,
                                        final int totalPages,
                                        final long totalElements,
                                        final List<ExtPsxReleaseOrderCommon> items
    ) {
        super(page, size, totalPages, totalElements, items);
    }


}
