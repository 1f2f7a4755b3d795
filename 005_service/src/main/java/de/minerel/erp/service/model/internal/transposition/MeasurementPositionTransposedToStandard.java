/*
 * Immutable output of turning a transposed view back into list rows; it computes nothing, storing
 * product as given beside the three nullable factors, keeps sequence numbers for both orders, and
 * of takes fields in declaration order.
 */
package de.minerel.erp.service.model.internal.transposition;

import de.minerel.erp.common.request.measurement.SurrogateKey;

import java.math.BigDecimal;
import java.time.LocalDate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Value;

/**
 * A measurement position rebuilt in standard (list) form from a transposed view.
 */
@Value
@AllArgsConstructor(staticName = "of")
public class MeasurementPositionTransposedToStandard implements SurrogateKey {

    String     surrogatePositionNumber;
    @Nullable
    BigDecimal amount;
    String     remarks;
    LocalDate  accountingMonth;
    @Nullable
    BigDecimal factor1;
    @Nullable
    BigDecimal factor2;
    @Nullable
    BigDecimal factor3;
    BigDecimal product;
    Integer    sequenceNumberStandard;
    Integer    sequenceNumberTransposed;
    Integer    transposedSortIndex;
    @Nullable
    Long       measurementPositionId;
    @Nullable
    Long       positionId;

    /**
     * Same SurrogateKey contract as the standard-to-transpose type: returns the stored surrogate
     * position number.
     */
    @Override
    @Nonnull
    public String surrogatePositionNumber() {
        return this.surrogatePositionNumber;
    }
}
