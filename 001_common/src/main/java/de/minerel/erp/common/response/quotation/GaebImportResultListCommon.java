/*
 * List response of GAEB import results. Lombok makes its no-args constructor private, leaving
 * (size, items) as the only public way to build it.
 */
package de.minerel.erp.common.response.quotation;

import de.lanneria.common.response.ListCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
@Schema(allOf = ListCommon.class, description = "Results of a GAEB import, one per file")
public class GaebImportResultListCommon extends ListCommon<GaebImportResultCommon> {

    /**
     * Forwards size and items unchanged.
     */
    public GaebImportResultListCommon(final int size, final List<GaebImportResultCommon> items) {
        super(size, items);
    }
}
