/*
 * Search hit for a construction site that extends RemoteSearchItem. It identifies its target by a
 * String referenceId instead of the numeric id that the LocalSearchItem subclasses take. All seven
 * values pass unchanged to the superclass.
 */
package de.minerel.erp.common.response.search;

import lombok.NonNull;

public class ConstructionSiteSearchItem extends RemoteSearchItem {

    /**
     * Private, so code outside this class can create an empty instance only through reflection.
     */
    private ConstructionSiteSearchItem() {
    }

    public ConstructionSiteSearchItem(
            @NonNull final String referenceId,
            @NonNull final String text,
            @NonNull final Iterable<HighlightCommon> textHighlights,
            @NonNull final String details,
            @NonNull final String field,
            @NonNull String fieldName,
            @NonNull final Iterable<HighlightCommon> detailHighlights) {
        super(referenceId, text, textHighlights, details, field, fieldName, detailHighlights);
    }

    @NonNull
    public static ConstructionSiteSearchItem of(
            @NonNull final String referenceId,
            @NonNull final String text,
            @NonNull final Iterable<HighlightCommon> textHighlights,
            @NonNull final String details,
            @NonNull final String field,
            @NonNull String fieldName,
            @NonNull final Iterable<HighlightCommon> detailHighlights) {

        return new ConstructionSiteSearchItem(referenceId, text, textHighlights, details, field, fieldName, detailHighlights);
    }
}
