/*
 * Presents one page of measurements in the PageCommon shape and offers a factory for an empty
 * page.
 */
package de.minerel.erp.common.response.measurement;

import com.google.common.collect.ImmutableList;

import de.lanneria.common.response.PageCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema(allOf = PageCommon.class, description = "Page of measurements")
public class MeasurementPageCommon extends PageCommon<MeasurementCommon> {

    private MeasurementPageCommon() {
        super();
    }

    public MeasurementPageCommon(final int page, final int size, final int totalPages, final long totalElements,
            final List<MeasurementCommon> items) {
        super(page, size, totalPages, totalElements, items);
    }

    /**
     * Each call builds a new page with every count at zero and an empty Guava ImmutableList, which
     * rejects any attempt to add items.
     */
    public static MeasurementPageCommon empty() {
        return new MeasurementPageCommon(0, 0, 0, 0L, ImmutableList.of());
    }

}
