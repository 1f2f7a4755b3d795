package de.minerel.erp.service.model.internal.measurement;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * One transposed remark of an update; the id is null for a new remark.
 */
@Getter
@AllArgsConstructor(staticName = "of")
public class MeasurementTransposedRemarkUpdateBucket {

    @Nullable
    private final Long    id;
    private final String  remark;
    /**
     * An Integer, not an int, so the row index may be null.
     */
    private final Integer rowIndex;

}
