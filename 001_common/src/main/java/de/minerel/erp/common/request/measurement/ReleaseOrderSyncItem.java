/*
 * Describes a release order together with the keys of its quotation, as a mutable bean with a
 * getter and setter for each field. The only checks are length limits on the string fields.
 * toString prints all five fields.
 */
package de.minerel.erp.common.request.measurement;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Size;

@Schema(
  description = "Release Modification Item"
)
public class ReleaseOrderSyncItem
{

    @Schema(
      required = true,
      description = "The Release Order Name"
    )
    @Size(max = 50)
    private String name;

    @Schema(
      required = true,
      description = "Northwind Reference Id for the Quotation"
    )
    @Size(max = 50)
    private String quotationReferenceId;

    /**
     * At most 13 characters are allowed. For example, a 14-character number fails validation, and
     * null passes.
     */
    @Schema(
      required = true,
      description = "Unique Numeric Key for the Quotation"
    )
    @Size(max = 13)
    private String quotationNumber;

    /**
     * This field has the same 13-character limit as the quotation number, and a null value
     * likewise passes.
     */
    @Schema(
      required = true,
      description = "Short Name of the Release Order"
    )
    @Size(max = 13)
    private String orderNumber;

    /**
     * No constraint applies, so any value, including null, passes validation.
     */
    @Schema(
      required = true,
      description = "PSS Release Order id"
    )
    private Long pssReleaseOrderId;

    public String getName()
    {
        return this.name;
    }

    public String getQuotationReferenceId()
    {
        return this.quotationReferenceId;
    }

    public String getQuotationNumber()
    {
        return this.quotationNumber;
    }

    public String getOrderNumber()
    {
        return this.orderNumber;
    }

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

    public void setQuotationReferenceId(
        final String quotationReferenceId
    )
    {
        this.quotationReferenceId = quotationReferenceId;
    }

    public void setQuotationNumber(
        final String quotationNumber
    )
    {
        this.quotationNumber = quotationNumber;
    }

    public void setOrderNumber(
        final String orderNumber
    )
    {
        this.orderNumber = orderNumber;
    }

    public void setPssReleaseOrderId(
        final Long pssReleaseOrderId
    )
    {
        this.pssReleaseOrderId = pssReleaseOrderId;
    }

    @Override
    public String toString()
    {
        return "ReleaseOrderSyncItem(name=" + this.getName() + ", quotationReferenceId=" +
               this.getQuotationReferenceId() + ", quotationNumber=" + this.getQuotationNumber() + ", orderNumber=" +
               this.getOrderNumber() + ", pssReleaseOrderId=" + this.getPssReleaseOrderId() + ")";
    }

}
