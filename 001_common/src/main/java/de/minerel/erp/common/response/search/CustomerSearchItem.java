/*
 * A SearchItem subtype that adds no state or logic, so it differs only by type, which lets
 * SearchV2Response hold customer results in their own page.
 */
package de.minerel.erp.common.response.search;

import lombok.NonNull;

public class CustomerSearchItem extends SearchItem {

    /**
     * The only constructor, so each instance carries all seven values; Lombok rejects a null
     * object argument with NullPointerException.
     */
    public CustomerSearchItem(long id, @NonNull String text, @NonNull Iterable<HighlightCommon> textHighlights, @NonNull String details, @NonNull String field, @NonNull String fieldName, @NonNull Iterable<HighlightCommon> detailHighlights) {
        super(id, text, textHighlights, details, field, fieldName, detailHighlights);
    }

    @NonNull
    public static CustomerSearchItem of(long id, @NonNull String text, @NonNull Iterable<HighlightCommon> textHighlights, @NonNull String details, @NonNull String field, @NonNull String fieldName, @NonNull Iterable<HighlightCommon> detailHighlights) {
        return new CustomerSearchItem(id, text, textHighlights, details, field, fieldName, detailHighlights);
    }
}
