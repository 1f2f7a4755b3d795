/*
 * Common state of a search hit: an id, text and details strings with their highlight lists, plus
 * field and fieldName. The state is exposed through Lombok getters and set only by constructors,
 * since there are no setters.
 */
package de.minerel.erp.service.model.external.psx.search;

import lombok.Getter;
import lombok.NonNull;

@Getter
public abstract class PsxSearchItem {

    protected PsxSearchItem() {

    }

    protected PsxSearchItem(final long id, @NonNull String text, @NonNull Iterable<PsxHighlightCommon> textHighlights, @NonNull String details, @NonNull String field, @NonNull String fieldName, @NonNull Iterable<PsxHighlightCommon> detailHighlights) {
        this.id = id;
        this.text = text;
        this.textHighlights = textHighlights;
        this.details = details;
        this.field = field;
        this.fieldName = fieldName;
        this.detailHighlights = detailHighlights;
    }

    /**
     * Initialised in every constructor, including the no-arg one, so isRemote() returns true for
     * every instance.
     */
    private final boolean remote = true;

    private long id;

    private @NonNull String text;

    private @NonNull Iterable<PsxHighlightCommon> textHighlights;

    private @NonNull String details;

    private @NonNull String field;

    private @NonNull String fieldName;

    private @NonNull Iterable<PsxHighlightCommon> detailHighlights;

}
