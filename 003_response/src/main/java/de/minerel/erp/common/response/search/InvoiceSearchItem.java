/*
 * Invoice search hit: a LocalSearchItem with a numeric id, text, details, field and highlight
 * lists. It is built through the public constructor or the of factory, and both pass every value
 * straight to the superclass.
 */
package de.minerel.erp.common.response.search;

import lombok.NonNull;

public class InvoiceSearchItem extends LocalSearchItem {

    /**
     * Leaves id at 0 and cannot be called from other classes.
     */
    private InvoiceSearchItem() {
    }

    public InvoiceSearchItem(final long id,
                             @NonNull final String text,
                             @NonNull final Iterable<HighlightCommon> textHighlights,
                             @NonNull final String details,
                             @NonNull final String field,
                             @NonNull String fieldName,
                             @NonNull final Iterable<HighlightCommon> detailHighlights
    ) {
        super(id, text, textHighlights, details, field, fieldName, detailHighlights);
    }

    /**
     * Same result as calling the constructor directly. A null String or Iterable argument fails
     * Lombok's check with a NullPointerException.
     */
    @NonNull
    public static InvoiceSearchItem of(final long id,
                                       @NonNull final String text,
                                       @NonNull final Iterable<HighlightCommon> textHighlights,
                                       @NonNull final String details,
                                       @NonNull final String field,
                                       @NonNull String fieldName,
                                       @NonNull final Iterable<HighlightCommon> detailHighlights
    ) {
        return new InvoiceSearchItem(id, text, textHighlights, details, field, fieldName, detailHighlights);
    }
}
