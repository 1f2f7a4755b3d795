/*
 * Search result entry of the release-order kind, built exactly like the construction-site entry.
 * It holds no state of its own and forwards all seven values to PsxSearchItem; PsxSearchResponse
 * types its releaseOrders page with it.
 */
package de.minerel.erp.service.model.external.psx.search;

import lombok.NonNull;

public class PsxReleaseOrderSearchItem extends PsxSearchItem {
    /**
     * Bypasses every null check, leaving id at 0 and the strings and highlight iterables null;
     * nothing shown calls this private constructor.
     */
    private PsxReleaseOrderSearchItem () {
        super();
    }

    /**
     * A null argument raises NullPointerException, first from the base constructor, because Lombok
     * places this class's own checks after the super call.
     */
    public PsxReleaseOrderSearchItem(final long id,
                                     final @NonNull String text,
                                     final @NonNull Iterable<PsxHighlightCommon> textHighlights,
                                     final @NonNull String details,
                                     final @NonNull String field,
                                     final @NonNull String fieldName,
                                     final @NonNull Iterable<PsxHighlightCommon> detailHighlights) {
        super(id, text, textHighlights, details, field, fieldName, detailHighlights);
    }

    /**
     * Factory that null-checks its parameters on entry, then delegates to the public constructor.
     */
    @SuppressWarnings("unused")
    @NonNull
    public static PsxReleaseOrderSearchItem of(long id,
                                               final @NonNull String text,
                                               final @NonNull Iterable<PsxHighlightCommon> textHighlights,
                                               final @NonNull String details,
                                               final @NonNull String field,
                                               final @NonNull String fieldName,
                                               final @NonNull Iterable<PsxHighlightCommon> detailHighlights) {
        return new PsxReleaseOrderSearchItem(id,
                                             text,
                                             textHighlights,
                                             details,
                                             field,
                                             fieldName,
                                             detailHighlights);
    }
}
