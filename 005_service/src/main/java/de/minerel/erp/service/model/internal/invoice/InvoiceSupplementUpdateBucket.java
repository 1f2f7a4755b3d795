package de.minerel.erp.service.model.internal.invoice;

import de.minerel.erp.common.request.invoice.InvoiceSupplementUpdateItem;

import javax.annotation.Nullable;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NonNull;

/**
 * An invoice supplement update item with its id, null for a new supplement.
 */
@Getter
@AllArgsConstructor(staticName = "of", access = AccessLevel.PUBLIC)
public class InvoiceSupplementUpdateBucket {

    @Nullable
    private final Long id;
    /**
     * Required for new and existing supplements alike; only the id tells them apart.
     */
    @NonNull
    private final InvoiceSupplementUpdateItem updateItem;
}
