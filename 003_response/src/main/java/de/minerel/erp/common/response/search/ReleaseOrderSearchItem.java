/*
 * Search result for a release order, found through a remote reference rather than a local id. It
 * adds no state of its own and hands every value to its parent, so the reference id, texts and
 * highlight lists all live in the parent classes.
 */
package de.minerel.erp.common.response.search;

import lombok.NonNull;

public class ReleaseOrderSearchItem
        extends RemoteSearchItem {
    /**
     * Leaves every inherited field null. It is private, so no other class can call it directly.
     */
    private ReleaseOrderSearchItem() {
    }

    /**
     * Lombok null-checks each annotated parameter and throws NullPointerException before the super
     * call if any of them is null.
     */
    public ReleaseOrderSearchItem(@NonNull final String referenceId,
                                  @NonNull final String text,
                                  @NonNull final Iterable<HighlightCommon> textHighlights,
                                  @NonNull final String details,
                                  @NonNull final String field,
                                  @NonNull String fieldName,
                                  @NonNull final Iterable<HighlightCommon> detailHighlights) {
        super(referenceId,
              text,
              textHighlights,
              details,
              field,
              fieldName,
              detailHighlights);
    }

    /**
     * Does the same as the public constructor and runs the same null checks. It gives callers a
     * factory form that matches the other search item classes.
     */
    @NonNull
    public static ReleaseOrderSearchItem of(@NonNull final String referenceId,
                                            @NonNull final String text,
                                            @NonNull final Iterable<HighlightCommon> textHighlights,
                                            @NonNull final String details,
                                            @NonNull final String field,
                                            @NonNull String fieldName,
                                            @NonNull final Iterable<HighlightCommon> detailHighlights) {
        return new ReleaseOrderSearchItem(
                referenceId,
                text,
                textHighlights,
                details,
                field,
                fieldName,
                detailHighlights);
    }
}
