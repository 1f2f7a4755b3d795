/*
 * Carries a quotation id and one transposed table, bundled together for converting back to the
 * standard layout. It is built only through the static factory or the private no-argument
 * constructor, and has no setters. Validation rejects a null id or a null table, and checks the
 * table's own constraints through @Valid. Equality and hashing cover both fields.
 */
package de.minerel.erp.common.request.measurement;

import de.minerel.erp.common.response.measurement.MeasurementPositionsTransposedCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

@Schema(
  description =
    "The Transposed Measurement Positions Table"
)
public class MeasurementPositionsTransposeToStandardRequest
{

    @Schema(
      required = true,
      description = "The Quotation Id"
    )
    @NotNull
    private Long quotationId;

    @Schema(
      required = true,
      description = "The Transposed Table"
    )
    @NotNull
    @Valid
    private MeasurementPositionsTransposedCommon measurementPositionsTransposed;

    /**
     * Private, so code outside the class reaches this constructor only through of. The table
     * reference is stored as passed.
     */
    private MeasurementPositionsTransposeToStandardRequest(
        final Long quotationId,
        final MeasurementPositionsTransposedCommon measurementPositionsTransposed
    )
    {
        this.quotationId                 = quotationId;
        this.measurementPositionsTransposed = measurementPositionsTransposed;
    }

    /**
     * This is the public way to build a populated request. It performs no checks itself, because
     * the constraints take effect only when a validator runs.
     */
    public static MeasurementPositionsTransposeToStandardRequest of(
        final Long quotationId,
        final MeasurementPositionsTransposedCommon measurementPositionsTransposed
    )
    {
        return new MeasurementPositionsTransposeToStandardRequest(quotationId, measurementPositionsTransposed);
    }

    /**
     * Creates an instance with both fields null. Being private, it can be reached from outside the
     * class only by reflection.
     */
    @SuppressWarnings("EmptyMethod")
    private MeasurementPositionsTransposeToStandardRequest()
    {
    }

    public Long getQuotationId()
    {
        return quotationId;
    }

    public MeasurementPositionsTransposedCommon getMeasurementPositionsTransposed()
    {
        return measurementPositionsTransposed;
    }

    /**
     * @return a string representation of this
     */
    @Override
    public String toString()
    {
        return "MeasurementPositionsTransposeToStandardRequest(" +
               "quotationId=" + this.getQuotationId() + ", measurementPositionsTransposed=" +
               this.getMeasurementPositionsTransposed() + ")";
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
        // The steps are: identity, then type, then canEqual, then the id, then the table. The
        // method returns false at the first mismatch.
        if (o == this)
        {
            return true;
        }
        if (!(o instanceof final MeasurementPositionsTransposeToStandardRequest other))
        {
            return false;
        }
        // The other object must also accept this one through canEqual. This keeps equals symmetric
        // when a subclass narrows canEqual.
        if (!other.canEqual(this))
        {
            return false;
        }
        final Object this$quotationId = this.getQuotationId();
        final Object other$quotationId = other.getQuotationId();
        if (
            this$quotationId == null
            ? other$quotationId != null
            : !this$quotationId.equals(other$quotationId)
        )
        {
            return false;
        }
        final Object this$measurementPositionsTransposed = this.getMeasurementPositionsTransposed();
        final Object other$measurementPositionsTransposed = other.getMeasurementPositionsTransposed();
        //noinspection RedundantIfStatement
        if (
            this$measurementPositionsTransposed == null
            ? other$measurementPositionsTransposed != null
            : !this$measurementPositionsTransposed.equals(other$measurementPositionsTransposed)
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
        // True for this class and any subclass. equals calls it on the other object.
        return other instanceof MeasurementPositionsTransposeToStandardRequest;
    }

    /**
     * @return a hashcode for this object
     */
    @Override
    public int hashCode()
    {
        // Starts from 1, then for each field multiplies by 59 and adds 43 for null or the field's
        // hash. With id 7 and a null table, the result is 1*59+7 = 66, then 66*59+43 = 3937.
        final int  PRIME  = 59;
        int        result = 1;
        final Object $quotationId = this.getQuotationId();
        result = result * PRIME + ($quotationId == null ? 43 : $quotationId.hashCode());
        final Object $measurementPositionsTransposed = this.getMeasurementPositionsTransposed();
        result = result * PRIME +
                 ($measurementPositionsTransposed == null ? 43 : $measurementPositionsTransposed.hashCode());
        return result;
    }

}
