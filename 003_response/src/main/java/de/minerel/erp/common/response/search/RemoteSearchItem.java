/*
 * Base for search results that point to their source by a string reference id. It stores that id
 * next to the common result fields and marks every such result as remote.
 */
package de.minerel.erp.common.response.search;

import lombok.NonNull;

public abstract class RemoteSearchItem
        extends SearchItem {
    /**
     * The initializer runs in every constructor, including the no-arg one, so isRemote returns
     * true for all instances.
     */
    private final boolean remote = true;

    @NonNull
    private String referenceId;

    /**
     * Stores the reference only after the parent has kept the common fields.
     */
    public RemoteSearchItem(@NonNull final String referenceId,
                            @NonNull final String text,
                            @NonNull final Iterable<HighlightCommon> textHighlights,
                            @NonNull final String details,
                            @NonNull final String field,
                            @NonNull final String fieldName,
                            @NonNull final Iterable<HighlightCommon> detailHighlights) {
        super(text,
              textHighlights,
              details,
              field,
              fieldName,
              detailHighlights);
        this.referenceId = referenceId;
    }

    /**
     * Leaves referenceId null despite its annotation.
     */
    protected RemoteSearchItem() {
    }

    public boolean isRemote() {
        return remote;
    }

    @NonNull
    public String getReferenceId() {
        return this.referenceId;
    }
}
