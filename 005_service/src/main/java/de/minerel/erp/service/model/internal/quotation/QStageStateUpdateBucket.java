/*
 * Wraps a stage state change request together with the quotation stage it targets, as a
 * specialization of the generic UpdateBucket.
 */
package de.minerel.erp.service.model.internal.quotation;

import de.minerel.erp.common.request.quotation.StageStateUpdateRequest;
import de.minerel.erp.service.model.internal.UpdateBucket;
import de.minerel.erp.service.model.jpa.quotation.Quotation;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;

public class QStageStateUpdateBucket extends UpdateBucket<StageStateUpdateRequest, Quotation> {

    private QStageStateUpdateBucket(
        @NonNull StageStateUpdateRequest modificationRequest,
        @NonNull Quotation quotation,
        @Nullable Quotation existing) {
        super(
            modificationRequest,
            quotation,
            existing
        );
    }

    /**
     * The same stage object is passed as both the target and the existing value; the private
     * constructor makes this factory the only way to create an instance, and Lombok rejects a null
     * request or stage.
     */
    @Nonnull
    public static QStageStateUpdateBucket of(@NonNull StageStateUpdateRequest modificationRequest, @NonNull Quotation stage) {
        return new QStageStateUpdateBucket(
            modificationRequest,
            stage,
            stage
        );
    }

}
