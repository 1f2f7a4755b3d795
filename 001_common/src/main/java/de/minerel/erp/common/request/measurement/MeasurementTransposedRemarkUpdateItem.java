/*
 * Holds one remark tied to a row index of the transposed table. It can be built through of, or
 * through the public no-argument constructor plus setters. Validation requires both a remark with
 * text and a row index.
 */
package de.minerel.erp.common.request.measurement;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

@SuppressWarnings("EmptyMethod")
public class MeasurementTransposedRemarkUpdateItem
{

    @NotBlank
    @Schema(
      description = "The Remark"
    )
    private String remark;

    /**
     * Only null is rejected, and no range is enforced, so negative indices pass validation.
     */
    @NotNull
    @Schema(
      description = "The Row Index"
    )
    private Integer rowIndex;

    private MeasurementTransposedRemarkUpdateItem(
        final String remark,
        final Integer rowIndex
    )
    {
        this.remark   = remark;
        this.rowIndex = rowIndex;
    }

    public static MeasurementTransposedRemarkUpdateItem of(
        final String remark,
        final Integer rowIndex
    )
    {
        return new MeasurementTransposedRemarkUpdateItem(remark, rowIndex);
    }

    public MeasurementTransposedRemarkUpdateItem()
    {
    }

    public String getRemark()
    {
        return this.remark;
    }

    public Integer getRowIndex()
    {
        return this.rowIndex;
    }

    public void setRemark(
        final String remark
    )
    {
        this.remark = remark;
    }

    public void setRowIndex(
        final Integer rowIndex
    )
    {
        this.rowIndex = rowIndex;
    }

    @Override
    public String toString()
    {
        // super.toString is Object's class name and hash code, so two items with equal fields
        // still print differently.
        return "MeasurementTransposedRemarkUpdateItem(super=" + super.toString() + ", remark=" + this.getRemark() +
               ", rowIndex=" + this.getRowIndex() + ")";
    }

}
