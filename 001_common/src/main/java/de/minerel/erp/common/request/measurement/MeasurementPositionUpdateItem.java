/*
 * One position of a measurement update, with its amount, up to three factors, a surrogate position
 * number and sequence data for the standard and transposed views. It fulfils SurrogateKey by
 * returning that number.
 */
package de.minerel.erp.common.request.measurement;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.math.BigDecimal;
import java.time.LocalDate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.Getter;
import lombok.Setter;

/**
 * One measurement position of a measurement update; a null id marks a new position.
 */
@Getter
@Setter
@Schema(description = "Measurement Position Update Item")
public class MeasurementPositionUpdateItem extends MeasurementPositionModificationItem implements SurrogateKey {

    @Schema(description = "Id of the Measurement Position, if present")
    @Nullable
    private Long id;

    /**
     * Refers to the quotation stage position and is separate from id, which names the measurement
     * position itself.
     */
    @Schema(description = "Id of the Quotation (Stage) Position")
    @Nullable
    private Long positionId;

    @Schema(description = "The Surrogate Position Number")
    @NotNull
    @Size(max = 75)
    private String surrogatePositionNumber;

    @Schema(description = "Amount of the Position")
    @Nullable
    private BigDecimal amount;

    @Schema(description = "a factor / F1, e.g. length")
    @Nullable
    private BigDecimal factor1;

    @Schema(description = "a factor / F2, e.g. width")
    @Nullable
    private BigDecimal factor2;

    @Schema(description = "a factor / F3, e.g. height")
    @Nullable
    private BigDecimal factor3;

    @Schema(description = "Comment / Freetext Remarks")
    @Size(max = 250)
    private String remarks;

    @Schema(description = "The Month for Accounting this Measurement Position")
    @Nullable
    private LocalDate accountingMonth;

    /**
     * Together with sequenceNumberMeasurementStandard from the parent class, these two fields
     * place the position in both views; all may be null.
     */
    @Schema(description = "Sequence Number of the Position in the transposed View")
    @Nullable
    private Integer sequenceNumberMeasurementTransposed;

    @Schema(description = "Sort Index of the Position's Column in the transposed View")
    @Nullable
    private Integer transposedSortIndex;

    @Nonnull
    @Override
    public String surrogatePositionNumber() {
        return this.surrogatePositionNumber;
    }
}
