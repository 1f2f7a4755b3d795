package de.minerel.erp.service.model.internal.transposition;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Value;

/**
 * One row of the transposed view: a remark and its cells by column id.
 */
@Value
@AllArgsConstructor(staticName = "of")
public class Row {

    String            remarks;
    Integer           sequentialNumber;
    /**
     * Keyed by Column id, matching each Cell's columnId.
     */
    Map<String, Cell> cells;

}
