/*
 * Search result entry of the construction-site kind. It adds no fields or behaviour of its own and
 * hands every value to PsxSearchItem. Its job is to make the result type a distinct class, which
 * PsxSearchResponse uses as the item type of its constructionSites page.
 */
package de.minerel.erp.service.model.external.psx.search;

import lombok.NonNull;

public class PsxConstructionSiteSearchItem extends PsxSearchItem {

    private PsxConstructionSiteSearchItem () {
        super();
    }

    public PsxConstructionSiteSearchItem(final long id,
                                         final @NonNull String text,
                                         final @NonNull Iterable<PsxHighlightCommon> textHighlights,
                                         final @NonNull String details,
                                         final @NonNull String field,
                                         final @NonNull String fieldName,
                                         final @NonNull Iterable<PsxHighlightCommon> detailHighlights) {
        super(id, text, textHighlights, details, field, fieldName, detailHighlights);
    }

    @NonNull
    public static PsxConstructionSiteSearchItem of(long id,
                                                  final @NonNull String text,
                                                  final @NonNull Iterable<PsxHighlightCommon> textHighlights,
                                                  final @NonNull String details,
                                                  final @NonNull String field,
                                                  final @NonNull String fieldName,
                                                  final @NonNull Iterable<PsxHighlightCommon> detailHighlights) {
        return new PsxConstructionSiteSearchItem(id,
                                                 text,
                                                 textHighlights,
                                                 details,
                                                 field,
                                                 fieldName,
                                                 detailHighlights);
    }
}
