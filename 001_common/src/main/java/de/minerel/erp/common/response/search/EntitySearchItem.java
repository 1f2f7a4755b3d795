/*
 * A SearchItem subtype with no own state whose constructors are both private, so code outside the
 * class must create one through of().
 */
package de.minerel.erp.common.response.search;

import javax.annotation.Nonnull;

import lombok.NonNull;

public class EntitySearchItem extends SearchItem {

    /**
     * Leaves id at 0 and all references null.
     */
    private EntitySearchItem() {

    }

    /**
     * Lombok throws NullPointerException on any null object argument here, before SearchItem
     * stores the values.
     */
    private EntitySearchItem(long id, @NonNull String text, @NonNull Iterable<HighlightCommon> textHighlights, @NonNull String details, @NonNull String field, @NonNull String fieldName, @NonNull Iterable<HighlightCommon> detailHighlights) {
        super(id, text, textHighlights, details, field, fieldName, detailHighlights);
    }

    @Nonnull
    public static EntitySearchItem of(long id, @NonNull String text, @NonNull Iterable<HighlightCommon> textHighlights, @NonNull String details, @NonNull String field, @NonNull String fieldName, @NonNull Iterable<HighlightCommon> detailHighlights) {
        return new EntitySearchItem(id, text, textHighlights, details, field, fieldName, detailHighlights);
    }
}
