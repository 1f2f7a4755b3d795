package de.minerel.erp.service.model.internal.measurement;

import java.math.BigDecimal;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Value;

/**
 * One position row read from an uploaded measurement sheet; the factors are length, width and depth.
 */
@Value
@AllArgsConstructor(staticName = "of")
public class MeasurementXLSImportRow {

    /**
     * Amount and the three factors may be null; callers must check them before multiplying.
     */
    int        rowIndex;
    String     positionNumber;
    String     shortText;
    @Nullable
    BigDecimal amount;
    @Nullable
    BigDecimal factor1;
    @Nullable
    BigDecimal factor2;
    @Nullable
    BigDecimal factor3;
    BigDecimal product;
    String     unit;
    String     remarks;
    BigDecimal pricePerUnit;
    BigDecimal pricePerAggregated;

}
