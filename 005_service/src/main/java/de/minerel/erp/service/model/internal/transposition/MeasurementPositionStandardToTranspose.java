/*
 * Immutable input to transposition, built only through of, whose parameters follow field order, so
 * moving a field reorders every call's arguments; amount, the three factors and both ids are
 * marked nullable.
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
 * A measurement position in standard (list) form, about to be transposed.
 */
@Value
@AllArgsConstructor(staticName = "of")
public class MeasurementPositionStandardToTranspose implements SurrogateKey {

    String     surrogatePositionNumber;
    @Nullable
    BigDecimal amount;
    @Nullable
    BigDecimal factor1;
    @Nullable
    BigDecimal factor2;
    @Nullable
    BigDecimal factor3;
    String     remarks;
    LocalDate  accountingMonth;
    BigDecimal squadWagePerUnit;
    BigDecimal pricePerUnit;
    String     shortText;
    String     unit;
    Integer    sequenceNumberMeasurementStandard;
    Integer    transposedSortIndex;
    @Nullable
    Long       id;
    @Nullable
    Long       quotationPositionId;

    /**
     * Fulfils SurrogateKey with the stored surrogate position number, so code typed against that
     * interface can group these rows without knowing this class.
     */
    @Override
    @Nonnull
    public String surrogatePositionNumber() {
        return this.surrogatePositionNumber;
    }
}
