/*
 * List response of PSX workspaces. It adds nothing beyond the ListCommon constructors.
 */
package de.minerel.erp.common.response.psx;

import de.lanneria.common.response.ListCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema(allOf = ListCommon.class, description = "PSX workspaces")
public class PsxWorkSpaceListCommon extends ListCommon<PsxWorkSpaceCommon> {

    private PsxWorkSpaceListCommon() {
        super();
    }

    /**
     * Forwards size and items unchanged to ListCommon.
     */
    public PsxWorkSpaceListCommon(final int size, final List<PsxWorkSpaceCommon> items) {
        super(size, items);
    }

}
