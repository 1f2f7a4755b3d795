/*
 * Common base of the search item types: id, text and details with a highlight list each, and two
 * field strings, exposed through Lombok getters with no setters.
 */
package de.minerel.erp.common.response.search;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NonNull;
import lombok.experimental.FieldDefaults;

@Getter
@FieldDefaults(level = AccessLevel.PRIVATE)
public abstract class SearchItem {

    long id;
    @NonNull
    String text;
    @NonNull
    Iterable<HighlightCommon> textHighlights;
    @NonNull
    String details;
    @NonNull
    String field;
    @NonNull
    String fieldName;
    @NonNull
    Iterable<HighlightCommon> detailHighlights;

    protected SearchItem() {

    }

    /**
     * Null-checks every object argument, then stores both Iterables by reference without copying,
     * so later changes to them show through the getters.
     */
    protected SearchItem(long id, @NonNull String text, @NonNull Iterable<HighlightCommon> textHighlights, @NonNull String details, @NonNull String field, @NonNull String fieldName, @NonNull Iterable<HighlightCommon> detailHighlights) {
        this.id = id;
        this.text = text;
        this.textHighlights = textHighlights;
        this.details = details;
        this.field = field;
        this.fieldName = fieldName;
        this.detailHighlights = detailHighlights;
    }

}
