/*
 * Employee search hit built the same way as the other local items. A numeric id plus text,
 * details, field and two highlight lists pass unchanged to LocalSearchItem.
 */
package de.minerel.erp.common.response.search;

import lombok.NonNull;

public class EmployeeSearchItem extends LocalSearchItem {

    /**
     * Leaves id at 0 and can be reached only from inside the class or through reflection.
     */
    private EmployeeSearchItem() {
    }

    public EmployeeSearchItem(
            final long id,
            @NonNull final String text,
            @NonNull final Iterable<HighlightCommon> textHighlights,
            @NonNull final String details,
            @NonNull final String field,
            @NonNull String fieldName,
            @NonNull final Iterable<HighlightCommon> detailHighlights) {
        super(id, text, textHighlights, details, field, fieldName, detailHighlights);
    }

    /**
     * A null String or Iterable argument makes Lombok's generated check throw NullPointerException
     * before the constructor is called.
     */
    @NonNull
    public static EmployeeSearchItem of(
            final long id,
            @NonNull final String text,
            @NonNull final Iterable<HighlightCommon> textHighlights,
            @NonNull final String details,
            @NonNull final String field,
            @NonNull String fieldName,
            @NonNull final Iterable<HighlightCommon> detailHighlights) {

        return new EmployeeSearchItem(id, text, textHighlights, details, field, fieldName, detailHighlights);
    }
}
