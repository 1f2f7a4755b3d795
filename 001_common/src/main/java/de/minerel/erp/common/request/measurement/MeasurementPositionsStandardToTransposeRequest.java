/*
 * Carries a quotation id plus a list of standard measurement positions and a list of remark items,
 * bundled together for transposing. Instances are built only through the static factory or the
 * private no-argument constructor, and no setters exist, so the field values are fixed after
 * creation. Bean validation rejects a null id or a null list and checks each list element through
 * @Valid. Equality and hashing compare all three fields. A null field counts as equal only to
 * another null.
 */
package de.minerel.erp.common.request.measurement;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.List;

@Schema(
  description =
    "The Transposed Measurement Positions Table"
)
public class MeasurementPositionsStandardToTransposeRequest
{

    @Schema(
      required = true,
      description = "The Quotation Id"
    )
    @NotNull
    private Long quotationId;

    @Schema(
      required = true,
      description = "The (Standard) Measurement Positions to Transpose"
    )
    @NotNull
    @Valid
    private List<MeasurementPositionToTransposeRequestItem> measurementPositions;

    /**
     * The same rules apply here as for the positions list: null is rejected, an empty list passes,
     * and each element is validated.
     */
    @Schema(
      required = true,
      description = "The Measurement Transposed Remark Items"
    )
    @NotNull
    @Valid
    private List<MeasurementTransposedRemarkUpdateItem> measurementTransposedRemarkItems;

    /**
     * Private, so code outside the class reaches this constructor only through of. The lists are
     * stored as passed, not copied, so later changes by the caller show through the getters.
     */
    private MeasurementPositionsStandardToTransposeRequest(
        final Long quotationId,
        final List<MeasurementPositionToTransposeRequestItem> measurementPositions,
        final List<MeasurementTransposedRemarkUpdateItem> measurementTransposedRemarkItems
    )
    {
        this.quotationId                    = quotationId;
        this.measurementPositions           = measurementPositions;
        this.measurementTransposedRemarkItems = measurementTransposedRemarkItems;
    }

    /**
     * This is the public way to build a fully populated request. It does no null checks of its
     * own, because the constraints apply only when a validator runs.
     */
    public static MeasurementPositionsStandardToTransposeRequest of(
        final Long quotationId,
        final List<MeasurementPositionToTransposeRequestItem> measurementPositions,
        final List<MeasurementTransposedRemarkUpdateItem> measurementTransposedRemarkItems
    )
    {
        return new MeasurementPositionsStandardToTransposeRequest(quotationId, measurementPositions,
                                                                  measurementTransposedRemarkItems
        );
    }

    /**
     * Creates an instance with every field null. Being private, it can be reached from outside the
     * class only by reflection.
     */
    @SuppressWarnings("EmptyMethod")
    private MeasurementPositionsStandardToTransposeRequest()
    {
    }

    public Long getQuotationId()
    {
        return quotationId;
    }

    public List<MeasurementPositionToTransposeRequestItem> getMeasurementPositions()
    {
        return measurementPositions;
    }

    public List<MeasurementTransposedRemarkUpdateItem> getMeasurementTransposedRemarkItems()
    {
        return measurementTransposedRemarkItems;
    }

    /**
     * @return a string representation of this
     */
    @Override
    public String toString()
    {
        // Builds its text through the getters. The lists appear in their own toString form, and a
        // null field prints as "null".
        return "MeasurementPositionsStandardToTransposeRequest(" + "quotationId=" + this.getQuotationId() +
               ", measurementPositions=" + this.getMeasurementPositions() + ", measurementTransposedRemarkItems=" +
               this.getMeasurementTransposedRemarkItems() + ")";
    }

    /**
     * @param o another object
     * @return true in case other object is this automatically generated equals
     */
    @Override
    public boolean equals(
        final Object o
    )
    {
        // The checks run in order: identical reference, then type, then the canEqual handshake,
        // then each field in declaration order. The method returns false at the first field that
        // differs.
        if (o == this)
        {
            return true;
        }
        if (!(o instanceof final MeasurementPositionsStandardToTransposeRequest other))
        {
            return false;
        }
        // Asks the other object whether it accepts this one. A subclass that narrows canEqual then
        // refuses to equal a plain instance, which keeps equals symmetric.
        if (!other.canEqual(this))
        {
            return false;
        }
        final Object this$quotationId = this.getQuotationId();
        final Object other$quotationId = other.getQuotationId();
        // A null id equals only a null id. Otherwise the comparison uses Long.equals, which
        // compares values.
        if (
            this$quotationId == null
            ? other$quotationId != null
            : !this$quotationId.equals(other$quotationId)
        )
        {
            return false;
        }
        final Object this$measurementPositions = this.getMeasurementPositions();
        final Object other$measurementPositions = other.getMeasurementPositions();
        // List.equals compares the elements in order. Two empty lists are equal, while an empty
        // list and null are not.
        if (
            this$measurementPositions == null
            ? other$measurementPositions != null
            : !this$measurementPositions.equals(other$measurementPositions)
        )
        {
            return false;
        }
        final Object this$measurementTransposedRemarkItems = this.getMeasurementTransposedRemarkItems();
        final Object other$measurementTransposedRemarkItems = other.getMeasurementTransposedRemarkItems();
        //noinspection RedundantIfStatement
        if (
            this$measurementTransposedRemarkItems == null
            ? other$measurementTransposedRemarkItems != null
            : !this$measurementTransposedRemarkItems.equals(other$measurementTransposedRemarkItems)
        )
        {
            return false;
        }
        return true;
    }

    /**
     * @param other another object
     * @return true in case other is the same class automatically generated equals
     */
    @SuppressWarnings("MethodDoesntCallSuperMethod")
    protected boolean canEqual(
        final Object other
    )
    {
        // Accepts this class and any subclass. equals calls it on the other object.
        return other instanceof MeasurementPositionsStandardToTransposeRequest;
    }

    /**
     * @return a hashcode for this object
     */
    @Override
    public int hashCode()
    {
        // Seeds the result with 1, then for each field multiplies by 59 and adds either 43 for
        // null or the field's hash. With all fields null the steps give 102, then 6061, then
        // 357642.
        final int PRIME = 59;
        int       result = 1;
        final Object $quotationId = this.getQuotationId();
        result = result * PRIME + ($quotationId == null ? 43 : $quotationId.hashCode());
        final Object $measurementPositions = this.getMeasurementPositions();
        result = result * PRIME + ($measurementPositions == null ? 43 : $measurementPositions.hashCode());
        final Object $measurementTransposedRemarkItems = this.getMeasurementTransposedRemarkItems();
        result = result * PRIME + ($measurementTransposedRemarkItems == null ? 43 : $measurementTransposedRemarkItems.hashCode());
        return result;
    }

}
