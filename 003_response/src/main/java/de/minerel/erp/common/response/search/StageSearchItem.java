/*
 * Search result for a stage, identified by a numeric id. It adds an optional entity id and a stage
 * type to the common result fields. The only way to build one from outside the class is the static
 * factory, which passes the common fields up to the parent and keeps the two extra values here.
 */
package de.minerel.erp.common.response.search;

import javax.annotation.Nonnull;

import lombok.NonNull;

public class StageSearchItem
        extends LocalSearchItem {
    /**
     * Boxed and not null-checked, so it may stay null.
     */
    private Long entityId;

    /**
     * Not null-checked, so a null from the caller is kept as is.
     */
    private String stageType;

    private StageSearchItem() {
    }

    /**
     * The id is a primitive long, so it can never be null. The text and highlight parameters are
     * null-checked by Lombok. entityId and stageType pass through unchecked, so callers may pass
     * null for either one.
     */
    private StageSearchItem(final long id,
                            @NonNull final String text,
                            @NonNull final Iterable<HighlightCommon> textHighlights,
                            @NonNull final String details,
                            @NonNull final String field,
                            @NonNull String fieldName,
                            @NonNull final Iterable<HighlightCommon> detailHighlights,
                            final Long entityId,
                            final String stageType) {
        super(id,
              text,
              textHighlights,
              details,
              field,
              fieldName,
              detailHighlights);
        this.entityId = entityId;
        this.stageType = stageType;
    }

    /**
     * Lombok checks the annotated parameters here and again in the constructor. A null text
     * therefore fails here, before any object is made.
     */
    @Nonnull
    public static StageSearchItem of(final long id,
                                     @NonNull final String text,
                                     @NonNull final Iterable<HighlightCommon> textHighlights,
                                     @NonNull final String details,
                                     @NonNull final String field,
                                     @NonNull String fieldName,
                                     @NonNull final Iterable<HighlightCommon> detailHighlights,
                                     final Long entityId,
                                     final String stageType) {
        return new StageSearchItem(id,
                                   text,
                                   textHighlights,
                                   details,
                                   field,
                                   fieldName,
                                   detailHighlights,
                                   entityId,
                                   stageType);
    }

    /**
     * May return null, either because null was passed in or because the private no-arg constructor
     * was used.
     */
    public Long getEntityId() {
        return this.entityId;
    }

    public String getStageType() {
        return this.stageType;
    }
}
