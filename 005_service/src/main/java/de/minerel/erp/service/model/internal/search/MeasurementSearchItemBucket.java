/*
 * Carries one measurement search hit: the measurement index entry plus a details string, a
 * Highlight for the root entry and a Highlight for the details. The constructor is private, so
 * instances come only from the static factory of. After construction nothing can change, and the
 * getters hand back exactly what was passed in, including nulls, since no argument is validated.
 */
package de.minerel.erp.service.model.internal.search;

import de.minerel.erp.service.model.search.MeasurementIndexEntry;

public class MeasurementSearchItemBucket {

    private final MeasurementIndexEntry measurement;
    private final String details;
    private final Highlight rootHighlight;
    private final Highlight detailHighlight;

    private MeasurementSearchItemBucket(final MeasurementIndexEntry measurement, final String details, final Highlight rootHighlight, final Highlight detailHighlight) {
        this.measurement = measurement;
        this.details = details;
        this.rootHighlight = rootHighlight;
        this.detailHighlight = detailHighlight;
    }

    /**
     * Arguments are stored in the order received; swapping the two same-typed highlight arguments
     * still compiles, so callers must keep root first and detail second.
     */
    public static MeasurementSearchItemBucket of(final MeasurementIndexEntry measurement, final String details, final Highlight rootHighlight, final Highlight detailHighlight) {
        return new MeasurementSearchItemBucket(
                measurement,
                details,
                rootHighlight,
                detailHighlight
        );
    }

    public MeasurementIndexEntry getMeasurement() {
        return measurement;
    }

    /**
     * Extra text for the hit, matched by detailHighlight.
     */
    public String getDetails() {
        return details;
    }

    public Highlight getRootHighlight() {
        return rootHighlight;
    }

    public Highlight getDetailHighlight() {
        return detailHighlight;
    }

}
