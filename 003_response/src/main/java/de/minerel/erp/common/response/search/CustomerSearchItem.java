/*
 * Customer search hit: a LocalSearchItem carrying a primitive long id plus display text, details,
 * field and highlight lists, all forwarded unchanged to the superclass. It declares no no-argument
 * constructor, unlike its sibling items, so every instance comes from this constructor or from of.
 */
package de.minerel.erp.common.response.search;

import lombok.NonNull;

public class CustomerSearchItem extends LocalSearchItem {

    public CustomerSearchItem(final long id,
                              @NonNull final String text,
                              @NonNull final Iterable<HighlightCommon> textHighlights,
                              @NonNull final String details,
                              @NonNull final String field,
                              @NonNull String fieldName,
                              @NonNull final Iterable<HighlightCommon> detailHighlights) {
        super(id, text, textHighlights, details, field, fieldName, detailHighlights);
    }

    @NonNull
    public static CustomerSearchItem of(final long id,
                                        @NonNull final String text,
                                        @NonNull final Iterable<HighlightCommon> textHighlights,
                                        @NonNull final String details,
                                        @NonNull final String field,
                                        @NonNull String fieldName,
                                        @NonNull final Iterable<HighlightCommon> detailHighlights) {
        // Static factory that only delegates to the constructor.
        return new CustomerSearchItem(id, text, textHighlights, details, field, fieldName, detailHighlights);
    }
}
