package de.minerel.erp.service.model.internal.transposition;

import lombok.AllArgsConstructor;
import lombok.Value;

/**
 * A remark (row title) of the transposed view and the row it stands in, counted from 1.
 */
@Value
@AllArgsConstructor(staticName = "of")
public class MeasurementTransposedRemark {

    String  remark;
    /**
     * Boxed and not null-checked; the first row is 1.
     */
    Integer rowIndex;

}
