/*
 * Wraps the results of a measurement import in the ListCommon shape; code outside the class builds
 * it only through the sized constructor.
 */
package de.minerel.erp.common.response.measurement;

import de.lanneria.common.response.ListCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema(allOf = ListCommon.class, description = "Results of a measurement import")
public class MeasurementImportResultListCommon extends ListCommon<MeasurementImportResultCommon> {

    private MeasurementImportResultListCommon() {
        super();
    }

    /**
     * Count and items go to ListCommon unchanged.
     */
    public MeasurementImportResultListCommon(final int size, final List<MeasurementImportResultCommon> items) {
        super(size, items);
    }

}
