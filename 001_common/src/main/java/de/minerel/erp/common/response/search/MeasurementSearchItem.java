/*
 * Carries no state beyond SearchItem; both the public constructor and of() pass all seven values
 * straight to it, and the type marks items for the measurements page of SearchV2Response.
 */
package de.minerel.erp.common.response.search;

import lombok.NonNull;

public class MeasurementSearchItem extends SearchItem {

    /**
     * Gives an instance with id 0 and null references, since no arguments reach SearchItem.
     */
    private MeasurementSearchItem() {
    }

    public MeasurementSearchItem(long id, @NonNull String text, @NonNull Iterable<HighlightCommon> textHighlights, @NonNull String details, @NonNull String field, @NonNull String fieldName, @NonNull Iterable<HighlightCommon> detailHighlights) {
        super(id, text, textHighlights, details, field, fieldName, detailHighlights);
    }

    @NonNull
    public static MeasurementSearchItem of(long id, @NonNull String text, @NonNull Iterable<HighlightCommon> textHighlights, @NonNull String details, @NonNull String field, @NonNull String fieldName, @NonNull Iterable<HighlightCommon> detailHighlights) {
        return new MeasurementSearchItem(id, text, textHighlights, details, field, fieldName, detailHighlights);
    }
}
