/*
 * Generic entity search hit whose constructors are both private, so of is the only way for other
 * classes to create one. The values go unchanged to LocalSearchItem.
 */
package de.minerel.erp.common.response.search;

import javax.annotation.Nonnull;

import lombok.NonNull;

public class EntitySearchItem extends LocalSearchItem {

    private EntitySearchItem() {
    }

    private EntitySearchItem(final long id,
                             @NonNull final String text,
                             @NonNull final Iterable<HighlightCommon> textHighlights,
                             @NonNull final String details,
                             @NonNull final String field,
                             @NonNull String fieldName,
                             @NonNull final Iterable<HighlightCommon> detailHighlights) {
        super(id, text, textHighlights, details, field, fieldName, detailHighlights);
    }

    @Nonnull
    public static EntitySearchItem of(final long id,
                                      @NonNull final String text,
                                      @NonNull final Iterable<HighlightCommon> textHighlights,
                                      @NonNull final String details,
                                      @NonNull final String field,
                                      @NonNull String fieldName,
                                      @NonNull final Iterable<HighlightCommon> detailHighlights) {
        return new EntitySearchItem(id, text, textHighlights, details, field, fieldName, detailHighlights);
    }
}
