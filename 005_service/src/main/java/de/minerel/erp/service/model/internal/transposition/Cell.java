package de.minerel.erp.service.model.internal.transposition;

import java.math.BigDecimal;
import java.time.LocalDate;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Value;

/**
 * One cell of a transposed row: the summed amount of its column and the measurement positions behind it.
 */
@Value
@AllArgsConstructor(staticName = "of")
public class Cell {

    String         columnId;
    /**
     * amount is the only field marked nullable; nothing is null-checked when a cell is built.
     */
    @Nullable
    BigDecimal     amount;
    Integer        sequenceNumberMeasurementStandard;
    Integer        sequenceNumberMeasurementTransposed;
    LocalDate      accountingMonth;
    Iterable<Long> measurementPositionIds;

}
