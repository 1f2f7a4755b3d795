/*
 * Carries the changes for one measurement. On top of the inherited fields it adds the quotation
 * reference, the assigned user, an optional release order, a list of positions and a list of
 * transposed remarks. It is a mutable bean with getters and setters, and it is checked by bean
 * validation when a validator runs.
 */
package de.minerel.erp.common.request.measurement;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.List;

@Schema(
  description = "All Update Details for the Measurement"
)
public class MeasurementUpdateRequest extends MeasurementModificationRequest
{

    @Schema(
      required = true,
      description = "Quotation Id, required while creating"
    )
    @NotNull
    private Long quotationId;

    @Schema(
      example = "35/345/345",
      description = "Quotation Number, required while creating"
    )
    @Deprecated
    @Size(max = 25)
    private String quotationNumber;

    @Schema(
      required = true,
      description = "Assigned User Id"
    )
    @NotNull
    @Min(0)
    private Long assignedUserId;

    /**
     * Optional: no constraint rejects a null release order here.
     */
    @Schema(
      description = "Release Order assigned to this Measurement"
    )
    private ReleaseOrderUpdateItem releaseOrder;

    @Schema(
      description = "The Measurement Positions"
    )
    @Valid
    private List<MeasurementPositionUpdateItem> measurementPositions;

    /**
     * Like the positions, this list may be null. Each remark present must have non-blank text and
     * a row index.
     */
    @Schema(
      description = "The Measurement Transposed Remarks"
    )
    @Valid
    private List<MeasurementTransposedRemarkUpdateItem> transposedRemarks;

    public Long getQuotationId()
    {
        return this.quotationId;
    }

    @Deprecated
    public String getQuotationNumber()
    {
        return this.quotationNumber;
    }

    public Long getAssignedUserId()
    {
        return this.assignedUserId;
    }

    public ReleaseOrderUpdateItem getReleaseOrder()
    {
        return this.releaseOrder;
    }

    public List<MeasurementPositionUpdateItem> getMeasurementPositions()
    {
        return this.measurementPositions;
    }

    public List<MeasurementTransposedRemarkUpdateItem> getTransposedRemarks()
    {
        return this.transposedRemarks;
    }

    public void setQuotationId(
        final Long quotationId
    )
    {
        this.quotationId = quotationId;
    }

    @Deprecated
    public void setQuotationNumber(
        final String quotationNumber
    )
    {
        this.quotationNumber = quotationNumber;
    }

    public void setAssignedUserId(
        final Long assignedUserId
    )
    {
        this.assignedUserId = assignedUserId;
    }

    public void setReleaseOrder(
        final ReleaseOrderUpdateItem releaseOrder
    )
    {
        this.releaseOrder = releaseOrder;
    }

    public void setMeasurementPositions(
        final List<MeasurementPositionUpdateItem> measurementPositions
    )
    {
        this.measurementPositions = measurementPositions;
    }

    public void setTransposedRemarks(
        final List<MeasurementTransposedRemarkUpdateItem> transposedRemarks
    )
    {
        this.transposedRemarks = transposedRemarks;
    }

}
