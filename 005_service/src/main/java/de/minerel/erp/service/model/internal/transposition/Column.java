/*
 * Immutable header of one transposed-view column; Lombok @Value makes each field private final
 * with a getter, and the static of factory takes all ten fields in declaration order.
 */
package de.minerel.erp.service.model.internal.transposition;

import java.math.BigDecimal;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Value;

/**
 * One column of the transposed view, i.e. one surrogate position number.
 */
@Value
@AllArgsConstructor(staticName = "of")
public class Column {

    String     id;
    String     surrogatePositionNumber;
    String     shortText;
    String     unit;
    BigDecimal squadWagePerUnit;
    BigDecimal squadWageAggregated;
    BigDecimal amountAggregated;
    BigDecimal pricePerUnit;
    Integer    transposedSortIndex;
    @Nullable
    Long       positionId;

}
