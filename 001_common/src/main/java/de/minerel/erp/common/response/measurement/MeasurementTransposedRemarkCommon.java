/*
 * Lombok data holder that pairs remark text with a row index. Its no-args constructor is private,
 * so instances come only from of(remark, rowIndex), in that order.
 */
package de.minerel.erp.common.response.measurement;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A remark row of the transposed measurement table.
 */
@Schema(description = "Measurement Transposed Remark")
@Data
@NoArgsConstructor(access = AccessLevel.PRIVATE)
@AllArgsConstructor(staticName = "of")
public class MeasurementTransposedRemarkCommon {

    @Schema(accessMode = Schema.AccessMode.READ_WRITE, description = "The Remark")
    private String remark;

    /**
     * An Integer, so it may be null. Nothing here checks it against the size of the table's rows.
     */
    @Schema(accessMode = Schema.AccessMode.READ_WRITE, description = "Index of the Row the Remark stands in")
    private Integer rowIndex;
}
