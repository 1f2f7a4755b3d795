/*
 * Carries one order-number update for a quotation stage: the requested update item, the origin of
 * the number, the stage it applies to and an optional operation id. Instances come only from the
 * static factory and no setter exists, so the values stay as given at construction.
 */
package de.minerel.erp.service.model.internal.quotation;

import de.minerel.erp.common.request.quotation.StageOrderNumberUpdateItem;
import de.minerel.erp.service.model.jpa.quotation.EOrderNumberOrigin;
import de.minerel.erp.service.model.jpa.quotation.Quotation;

import javax.annotation.Nullable;

import lombok.NonNull;

@SuppressWarnings("JavadocLinkAsPlainText")
public class StageOrderNumberBucket {

    /**
     * ID of the operation or null if the operation did something outside the database (e.g. PDF rendering), or
     * the worker database action is not completed yet (async)
     */
    @Nullable
    private Long id;

    @NonNull
    private StageOrderNumberUpdateItem updateItem;

    /**
     * Unlike the other required fields, origin has no null check, so it may be null and getOrigin
     * then returns null.
     */
    private EOrderNumberOrigin origin;

    @NonNull
    private Quotation stage;

    private StageOrderNumberBucket(@Nullable final Long id,
                                   @NonNull final StageOrderNumberUpdateItem updateItem,
                                   final EOrderNumberOrigin origin,
                                   @NonNull final Quotation stage
    ) {
        this.id         = id;
        this.updateItem = updateItem;
        this.origin     = origin;
        this.stage      = stage;
    }

    public static StageOrderNumberBucket of(@Nullable final Long id,
                                            @NonNull final StageOrderNumberUpdateItem updateItem,
                                            final EOrderNumberOrigin origin,
                                            @NonNull final Quotation stage
    ) {
        return new StageOrderNumberBucket(id, updateItem, origin, stage);
    }

    @Nullable
    public Long getId() {
        return this.id;
    }

    @NonNull
    public StageOrderNumberUpdateItem getUpdateItem() {
        return this.updateItem;
    }

    public EOrderNumberOrigin getOrigin() {
        return this.origin;
    }

    @NonNull
    public Quotation getStage() {
        return this.stage;
    }
}
