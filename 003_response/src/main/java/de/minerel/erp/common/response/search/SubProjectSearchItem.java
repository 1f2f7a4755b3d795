/*
 * Search result for a sub-project, identified by a numeric id. It keeps an entity number and a
 * stage number next to the common result fields. Both numbers are required, unlike the optional
 * extras in the stage result. Callers build it only through the static factory, which null-checks
 * everything and passes the common fields up to the parent.
 */
package de.minerel.erp.common.response.search;

import javax.annotation.Nonnull;

import lombok.NonNull;

public class SubProjectSearchItem
        extends LocalSearchItem {

    /**
     * Not annotated itself. Non-null is guaranteed only through the checked constructor.
     */
    private String entityNumber;

    private String stageNumber;

    /**
     * Leaves entityNumber and stageNumber null. Since it is private, only this class can call it.
     */
    private SubProjectSearchItem() {
    }

    /**
     * Lombok null-checks both numbers along with the common fields. A null for either one throws
     * NullPointerException before the super call.
     */
    private SubProjectSearchItem(final long id,
                                 @NonNull final String text,
                                 @NonNull final Iterable<HighlightCommon> textHighlights,
                                 @NonNull final String details,
                                 @NonNull final String field,
                                 @NonNull String fieldName,
                                 @NonNull final Iterable<HighlightCommon> detailHighlights,
                                 @NonNull final String entityNumber,
                                 @NonNull final String stageNumber) {
        super(id,
              text,
              textHighlights,
              details,
              field,
              fieldName,
              detailHighlights);
        this.entityNumber = entityNumber;
        this.stageNumber = stageNumber;
    }

    /**
     * Runs the same Lombok checks before delegating, so a null fails here first. For example,
     * passing null for stageNumber throws before any object is created.
     */
    @Nonnull
    public static SubProjectSearchItem of(final long id,
                                          @NonNull final String text,
                                          @NonNull final Iterable<HighlightCommon> textHighlights,
                                          @NonNull final String details,
                                          @NonNull final String field,
                                          @NonNull String fieldName,
                                          @NonNull final Iterable<HighlightCommon> detailHighlights,
                                          @NonNull final String entityNumber,
                                          @NonNull final String stageNumber) {
        return new SubProjectSearchItem(
                id,
                text,
                textHighlights,
                details,
                field,
                fieldName,
                detailHighlights,
                entityNumber,
                stageNumber);
    }

    /**
     * Non-null for any instance built through of. It is null only when the private no-arg
     * constructor was used.
     */
    public String getEntityNumber() {
        return this.entityNumber;
    }

    /**
     * Same guarantee as getEntityNumber: never null after of, null only after the no-arg
     * constructor.
     */
    public String getStageNumber() {
        return this.stageNumber;
    }

}
