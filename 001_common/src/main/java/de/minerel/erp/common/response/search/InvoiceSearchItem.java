/*
 * Like its sibling subtypes, adds nothing to SearchItem; the distinct type lets SearchV2Response
 * page invoice results separately.
 */
package de.minerel.erp.common.response.search;

import lombok.NonNull;

public class InvoiceSearchItem extends SearchItem {

    /**
     * Bypasses the null checks: via SearchItem's empty constructor, id is 0 and each reference
     * field stays null.
     */
    private InvoiceSearchItem() {
    }

    public InvoiceSearchItem(long id, @NonNull String text, @NonNull Iterable<HighlightCommon> textHighlights, @NonNull String details, @NonNull String field, @NonNull String fieldName, @NonNull Iterable<HighlightCommon> detailHighlights) {
        super(id, text, textHighlights, details, field, fieldName, detailHighlights);
    }

    /**
     * Equivalent to calling the public constructor directly.
     */
    @NonNull
    public static InvoiceSearchItem of(long id, @NonNull String text, @NonNull Iterable<HighlightCommon> textHighlights, @NonNull String details, @NonNull String field, @NonNull String fieldName, @NonNull Iterable<HighlightCommon> detailHighlights) {
        return new InvoiceSearchItem(id, text, textHighlights, details, field, fieldName, detailHighlights);
    }
}
