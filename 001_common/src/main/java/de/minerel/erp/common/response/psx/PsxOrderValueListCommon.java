/*
 * List response of PSX order values. It passes size and items to ListCommon.
 */
package de.minerel.erp.common.response.psx;

import de.lanneria.common.response.ListCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema(allOf = ListCommon.class, description = "PSX order values")
public class PsxOrderValueListCommon extends ListCommon<PsxOrderValueCommon> {

    private PsxOrderValueListCommon() {
        super();
    }

    /**
     * Forwards both arguments unchanged, without checks.
     */
    public PsxOrderValueListCommon(final int size, final List<PsxOrderValueCommon> items) {
        super(size, items);
    }

}
