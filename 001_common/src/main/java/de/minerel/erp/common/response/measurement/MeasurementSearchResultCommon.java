/*
 * Paged response of measurement search result items. It adds no fields and hands all paging values
 * to PageCommon.
 */
package de.minerel.erp.common.response.measurement;

import de.lanneria.common.response.PageCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema(allOf = PageCommon.class, description = "Paged List of Measurement Search Results")
public class MeasurementSearchResultCommon extends PageCommon<MeasurementSearchResultItemCommon> {

    /**
     * Private, so code outside this class must use the five-argument constructor.
     */
    private MeasurementSearchResultCommon() {
        super();
    }

    /**
     * Passes the five values to PageCommon unchanged; nothing here checks them against each other.
     */
    public MeasurementSearchResultCommon(final int page, final int size, final int totalPages, final long totalElements,
            final List<MeasurementSearchResultItemCommon> items) {
        super(page, size, totalPages, totalElements, items);
    }

}
