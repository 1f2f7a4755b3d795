/*
 * List response of PSX entries. It wraps the items with a size in ListCommon.
 */
package de.minerel.erp.common.response.psx;

import de.lanneria.common.response.ListCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema(allOf = ListCommon.class, description = "PSX entries")
public class PsxEntryListCommon extends ListCommon<PsxEntryCommon> {

    private PsxEntryListCommon() {
        super();
    }

    /**
     * Size is not compared with items.size() here.
     */
    public PsxEntryListCommon(final int size, final List<PsxEntryCommon> items) {
        super(size, items);
    }

}
