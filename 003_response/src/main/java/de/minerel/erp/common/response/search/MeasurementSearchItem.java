/*
 * Measurement search hit built like the other local items. A numeric id plus text, details, field
 * and two highlight lists are forwarded unchanged to LocalSearchItem.
 */
package de.minerel.erp.common.response.search;

import lombok.NonNull;

public class MeasurementSearchItem extends LocalSearchItem {

    /**
     * Leaves id at 0; only reflection or code inside this class can call it.
     */
    private MeasurementSearchItem() {
    }

    public MeasurementSearchItem(
            final long id,
            @NonNull final String text,
            @NonNull final Iterable<HighlightCommon> textHighlights,
            @NonNull final String details,
            @NonNull final String field,
            @NonNull String fieldName,
            @NonNull final Iterable<HighlightCommon> detailHighlights) {
        super(id, text, textHighlights, details, field, fieldName, detailHighlights);
    }

    @NonNull
    public static MeasurementSearchItem of(
            final long id,
            @NonNull final String text,
            @NonNull final Iterable<HighlightCommon> textHighlights,
            @NonNull final String details,
            @NonNull final String field,
            @NonNull String fieldName,
            @NonNull final Iterable<HighlightCommon> detailHighlights) {

        return new MeasurementSearchItem(id, text, textHighlights, details, field, fieldName, detailHighlights);
    }
}
