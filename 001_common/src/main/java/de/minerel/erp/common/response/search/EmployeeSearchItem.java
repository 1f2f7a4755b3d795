/*
 * Same shape as the other SearchItem subtypes: no own state, and of() simply calls the public
 * constructor, which forwards everything to SearchItem.
 */
package de.minerel.erp.common.response.search;

import lombok.NonNull;

public class EmployeeSearchItem extends SearchItem {

    /**
     * Through SearchItem's empty constructor this leaves id at 0 and every reference field null,
     * skipping the null checks of the other constructor.
     */
    private EmployeeSearchItem() {
    }

    public EmployeeSearchItem(long id, @NonNull String text, @NonNull Iterable<HighlightCommon> textHighlights, @NonNull String details, @NonNull String field, @NonNull String fieldName, @NonNull Iterable<HighlightCommon> detailHighlights) {
        super(id, text, textHighlights, details, field, fieldName, detailHighlights);
    }

    @NonNull
    public static EmployeeSearchItem of(long id, @NonNull String text, @NonNull Iterable<HighlightCommon> textHighlights, @NonNull String details, @NonNull String field, @NonNull String fieldName, @NonNull Iterable<HighlightCommon> detailHighlights) {
        return new EmployeeSearchItem(id, text, textHighlights, details, field, fieldName, detailHighlights);
    }
}
