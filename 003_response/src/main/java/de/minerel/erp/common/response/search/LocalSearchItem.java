/*
 * Base for search hits that point at a record by numeric id. It stores the id, reports itself as
 * not remote, and hands text, details, field and highlights to SearchItem.
 */
package de.minerel.erp.common.response.search;

import lombok.NonNull;

public abstract class LocalSearchItem extends SearchItem {

    /**
     * Final and set to false, so isRemote returns false for every subclass instance.
     */
    private final boolean remote = false;
    private long id;

    public LocalSearchItem(
            final long id,
            @NonNull final String text,
            @NonNull final Iterable<HighlightCommon> textHighlights,
            @NonNull final String details,
            @NonNull final String field,
            @NonNull final String fieldName,
            @NonNull final Iterable<HighlightCommon> detailHighlights) {

        super(text, textHighlights, details, field, fieldName, detailHighlights);
        this.id = id;
    }

    /**
     * Leaves id at 0 and implicitly runs SearchItem's no-argument constructor, as the
     * single-argument constructor below also does.
     */
    protected LocalSearchItem() {
    }

    protected LocalSearchItem(
            final long id) {
        this.id = id;
    }

    public boolean isRemote() {
        return this.remote;
    }

    public long getId() {
        return this.id;
    }
}
