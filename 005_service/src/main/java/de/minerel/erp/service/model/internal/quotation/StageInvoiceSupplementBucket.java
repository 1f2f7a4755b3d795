package de.minerel.erp.service.model.internal.quotation;

import de.minerel.erp.common.request.quotation.StageInvoiceSupplementUpdateItem;
import de.minerel.erp.service.model.jpa.quotation.Quotation;

import javax.annotation.Nullable;

import lombok.NonNull;

/**
 * Bundles an invoice supplement update item with the stage quotation it applies to, plus an
 * optional operation ID. The static factory is the only way to build one, and it leaves the fields
 * unchanged afterwards.
 */
@SuppressWarnings("JavadocLinkAsPlainText")
public class StageInvoiceSupplementBucket {

    /**
     * ID of the operation or null if the operation did something outside the database (e.g. PDF rendering), or
     * the worker database action is not completed yet (async)
     */
    @Nullable
    private Long id;

    @NonNull
    private StageInvoiceSupplementUpdateItem updateItem;

    @NonNull
    private Quotation stage;

    private StageInvoiceSupplementBucket(@Nullable final Long id, @NonNull final StageInvoiceSupplementUpdateItem updateItem, @NonNull final Quotation stage) {
        this.id = id;
        this.updateItem = updateItem;
        this.stage = stage;
    }

    /**
     * Lombok's NonNull on parameters of this method adds null checks, so a null update item or
     * stage throws a NullPointerException here, while a null id is accepted.
     */
    public static StageInvoiceSupplementBucket of(@Nullable final Long id, @NonNull final StageInvoiceSupplementUpdateItem updateItem, @NonNull final Quotation stage) {
        return new StageInvoiceSupplementBucket(id, updateItem, stage);
    }

    @Nullable
    public Long getId() {
        return this.id;
    }

    @NonNull
    public StageInvoiceSupplementUpdateItem getUpdateItem() {
        return this.updateItem;
    }

    @NonNull
    public Quotation getStage() {
        return this.stage;
    }
}
