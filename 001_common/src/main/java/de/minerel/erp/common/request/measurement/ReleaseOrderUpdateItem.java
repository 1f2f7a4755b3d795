/*
 * Describes the release order attached to a measurement update, as a mutable bean. The name must
 * be present and non-empty. The order number and the two reference ids are limited in length, and
 * the numeric id may be null. The two reference id fields have getters only.
 */
package de.minerel.erp.common.request.measurement;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.Size;

import javax.annotation.Nullable;

@Schema(
  description = "Release Modification Item"
)
public class ReleaseOrderUpdateItem
{

    @Schema(
      required = true,
      description = "Name of the Release Order"
    )
    @NotEmpty
    @Size(
      min = 0,
      max = 250
    )
    private String name;

    /**
     * Only the length is checked, so null passes.
     */
    @Schema(
      required = true,
      description = "Order Number of the Release Order"
    )
    @Size(max = 13)
    private String orderNumber;

    @Schema(
      required = true,
      description = "PSS Release Order id"
    )
    @Nullable
    private Long pssReleaseOrderId;

    /**
     * Limited to 50 characters, and null passes. The field has no setter in this class.
     */
    @Schema(description = "PSX Construction Site Reference Id, 'pss_<id>' for a PSS Release Order")
    @Size(max = 50)
    private String psxConstructionSiteReferenceId;

    @Schema(description = "PSX Release Order Reference Id, 'pss_<id>' for a PSS Release Order")
    @Size(max = 50)
    private String psxReleaseOrderReferenceId;

    public String getPsxConstructionSiteReferenceId()
    {
        return this.psxConstructionSiteReferenceId;
    }

    public String getPsxReleaseOrderReferenceId()
    {
        return this.psxReleaseOrderReferenceId;
    }

    public String getName()
    {
        return this.name;
    }

    public String getOrderNumber()
    {
        return this.orderNumber;
    }

    @Nullable
    public Long getPssReleaseOrderId()
    {
        return this.pssReleaseOrderId;
    }

    public void setName(
        final String name
    )
    {
        this.name = name;
    }

    public void setOrderNumber(
        final String orderNumber
    )
    {
        this.orderNumber = orderNumber;
    }

    public void setPssReleaseOrderId(
        @Nullable
        final Long pssReleaseOrderId
    )
    {
        this.pssReleaseOrderId = pssReleaseOrderId;
    }

    @Override
    public String toString()
    {
        // Prints name, orderNumber and pssReleaseOrderId.
        return "ReleaseOrderUpdateItem(name=" + this.getName() + ", orderNumber=" + this.getOrderNumber() +
               ", pssReleaseOrderId=" + this.getPssReleaseOrderId() + ")";
    }

}
