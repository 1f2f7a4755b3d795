/*
 * Holds the fields shared by every search result: the matched text, detail text, a field and a
 * field name, plus a highlight list for the text and one for the details. Subclasses pass these
 * through the protected constructor and read them back through the getters.
 */
package de.minerel.erp.common.response.search;

import lombok.NonNull;

public abstract class SearchItem {

    @NonNull
    private String text;

    @NonNull
    private Iterable<HighlightCommon> textHighlights;

    @NonNull
    private String details;

    @NonNull
    private String field;

    @NonNull
    private String fieldName;

    @NonNull
    private Iterable<HighlightCommon> detailHighlights;

    protected SearchItem() {
    }

    /**
     * Lombok null-checks each parameter. The iterables are stored by reference and not copied, so
     * later changes by the caller show through the getters.
     */
    protected SearchItem(@NonNull final String text,
                         @NonNull final Iterable<HighlightCommon> textHighlights,
                         @NonNull final String details,
                         @NonNull final String field,
                         @NonNull final String fieldName,
                         @NonNull final Iterable<HighlightCommon> detailHighlights) {
        this.text = text;
        this.textHighlights = textHighlights;
        this.details = details;
        this.field = field;
        this.fieldName = fieldName;
        this.detailHighlights = detailHighlights;
    }

    @NonNull
    public String getText() {
        return this.text;
    }

    @NonNull
    public Iterable<HighlightCommon> getTextHighlights() {
        // Returns the same object that was passed in, so callers share it with whoever built this
        // item.
        return this.textHighlights;
    }

    @NonNull
    public String getDetails() {
        return this.details;
    }

    @NonNull
    public String getField() {
        return this.field;
    }

    @NonNull
    public String getFieldName() {
        return this.fieldName;
    }

    @NonNull
    public Iterable<HighlightCommon> getDetailHighlights() {
        return detailHighlights;
    }

}
