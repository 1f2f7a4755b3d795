/*
 * Carries the values for updating one measurement position: the position entity itself, an
 * optional id, an assigned user and a quotation position id, the amount and three factors,
 * remarks, an accounting month and three ordering integers. Instances come either from the of
 * factory, which runs Lombok's null checks on the non-null fields, or from the empty public
 * constructor, to be filled through setters. @Data supplies the accessors, equals, hashCode and
 * toString.
 */
package de.minerel.erp.service.model.internal.measurement;

import de.minerel.erp.service.model.jpa.measurement.MeasurementPosition;
import de.minerel.erp.service.model.jpa.user.User;

import java.math.BigDecimal;
import java.time.LocalDate;

import javax.annotation.Nullable;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NonNull;

@Data
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class MeasurementPositionUpdateBucket {

    @Nullable
    private Long                             id;

    private @NonNull MeasurementPosition     measurementPosition;

    @Nullable
    private User                             assignedUser;

    @Nullable
    private Long                             quotationPositionId;

    private @NonNull String                  surrogatePositionNumber;

    private @Nullable BigDecimal             amount;

    /**
     * All three factors share this one declaration, so each of them is nullable.
     */
    @Nullable
    private BigDecimal                       factor1, factor2, factor3;

    private @NonNull String                  remarks;

    @Nullable
    private LocalDate                        accountingMonth;

    private @NonNull Integer                 sequenceNumberMeasurementStandard;

    private @NonNull Integer                 sequenceNumberMeasurementTransposed;

    private @NonNull Integer                 transposedSortIndex;

    public static MeasurementPositionUpdateBucket of(@Nullable final Long id,
            @NonNull final MeasurementPosition measurementPosition,
            @Nullable final User assignedUser,
            @Nullable final Long quotationPositionId,
            @NonNull final String surrogatePositionNumber,
            @Nullable final BigDecimal amount,
            @Nullable final BigDecimal factor1, @Nullable final BigDecimal factor2, @Nullable final BigDecimal factor3,
            @NonNull final String remarks,
            @Nullable final LocalDate accountingMonth,
            @NonNull final Integer sequenceNumberMeasurementStandard,
            @NonNull final Integer sequenceNumberMeasurementTransposed,
            @NonNull final Integer transposedSortIndex) {

        // Arguments must follow field declaration order, because that is the parameter order of
        // the generated private constructor; several share a type, so a swap would still compile.
        return new MeasurementPositionUpdateBucket(id, measurementPosition, assignedUser, quotationPositionId,
                surrogatePositionNumber, amount, factor1, factor2, factor3, remarks, accountingMonth,
                sequenceNumberMeasurementStandard, sequenceNumberMeasurementTransposed, transposedSortIndex
        );

    }

    public MeasurementPositionUpdateBucket() {

    }

}
