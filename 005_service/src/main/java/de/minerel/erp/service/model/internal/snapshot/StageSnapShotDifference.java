package de.minerel.erp.service.model.internal.snapshot;

import de.minerel.erp.service.model.internal.history.EStageHistoryField;
import de.minerel.erp.service.model.jpa.history.type.EHistoryOperation;

import javax.annotation.Nullable;

import lombok.NonNull;
import lombok.Value;

/**
 * One field that differs between two stage snapshots: the raw values and their text forms.
 */
@Value(staticConstructor = "of")
public class StageSnapShotDifference {

    @NonNull
    EHistoryOperation operation;

    @NonNull
    EStageHistoryField field;

    /**
     * The raw values may be null, but their text forms below must not be; of() rejects a null
     * text.
     */
    @Nullable
    Object valueOld;

    @Nullable
    Object valueNew;

    @NonNull
    String valueOldS;

    @NonNull
    String valueNewS;
}
