/*
 * Request body for updating an invoice, extending InvoiceModificationRequest. It links the invoice
 * to a quotation, a responsible user, a squad, measurements and closing invoices, and it carries
 * the position and supplement lists. The positions are polymorphic InvoicePositionUpdateItem
 * objects whose subclass follows each element's invoicePositionType. Lombok generates toString,
 * equals and hashCode from these fields.
 */
package de.minerel.erp.common.request.invoice;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import java.util.List;

import javax.annotation.Nullable;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@ToString
@EqualsAndHashCode( callSuper = true )
public class InvoiceUpdateRequest
        extends InvoiceModificationRequest {

    @Schema( description = "the quotation id",
             example = "1",
             accessMode = Schema.AccessMode.READ_WRITE,
             requiredMode = Schema.RequiredMode.REQUIRED )
    @NotNull
    private Long quotationId;

    /**
     * Marked nullable, and no validation constraint applies to it.
     */
    @Schema( description = "the primary responsible user (id) for this invoice",
             accessMode = Schema.AccessMode.READ_WRITE,
             requiredMode = Schema.RequiredMode.REQUIRED )
    @Nullable
    private Long primaryResponsibleUserId;

    /**
     * May be null like the responsible user, and is not validated.
     */
    @Schema( description = "the squad / user (id) who is the primary executing person for the measurements attached",
             accessMode = Schema.AccessMode.READ_WRITE,
             requiredMode = Schema.RequiredMode.REQUIRED )
    @Nullable
    private Long assignedSquadId;

    @Schema( description = "Measurement (Ids) in this invoice",
             accessMode = Schema.AccessMode.READ_WRITE,
             requiredMode = Schema.RequiredMode.REQUIRED )
    @NotNull
    private List< Long > measurementIds;

    /**
     * May be null as well as empty.
     */
    @Schema( description = "Closing Invoice (Ids) in this invoice",
             accessMode = Schema.AccessMode.READ_WRITE,
             requiredMode = Schema.RequiredMode.REQUIRED )
    @Nullable
    private List< Long > closingInvoiceIds;

    /**
     * Must be non-null, while an empty list passes. When JSON is read, each element becomes a
     * subclass instance chosen by its invoicePositionType.
     */
    @Schema( description = "Invoice Positions",
             accessMode = Schema.AccessMode.READ_WRITE,
             requiredMode = Schema.RequiredMode.REQUIRED )
    @NotNull
    private List< InvoicePositionUpdateItem > invoicePositions;

    /**
     * Shown as read-only in the schema and carries no constraint, so it may be null.
     */
    @Schema( description = "Invoice Supplements",
             accessMode = Schema.AccessMode.READ_ONLY )
    private List< InvoiceSupplementUpdateItem > invoiceSupplements;

    public Long getQuotationId () {

        return this.quotationId;
    }

    @Nullable
    public Long getPrimaryResponsibleUserId () {

        return this.primaryResponsibleUserId;
    }

    @Nullable
    public Long getAssignedSquadId () {

        return this.assignedSquadId;
    }

    public List< Long > getMeasurementIds () {

        return this.measurementIds;
    }

    @Nullable
    public List< Long > getClosingInvoiceIds () {

        return this.closingInvoiceIds;
    }

    public List< InvoicePositionUpdateItem > getInvoicePositions () {

        return this.invoicePositions;
    }

    public List< InvoiceSupplementUpdateItem > getInvoiceSupplements () {

        return this.invoiceSupplements;
    }

    public void setQuotationId ( final Long quotationId ) {

        this.quotationId = quotationId;
    }

    public void setPrimaryResponsibleUserId ( @Nullable final Long primaryResponsibleUserId ) {

        this.primaryResponsibleUserId = primaryResponsibleUserId;
    }

    public void setAssignedSquadId ( @Nullable final Long assignedSquadId ) {

        this.assignedSquadId = assignedSquadId;
    }

    public void setMeasurementIds ( final List< Long > measurementIds ) {

        this.measurementIds = measurementIds;
    }

    public void setClosingInvoiceIds ( @Nullable final List< Long > closingInvoiceIds ) {

        this.closingInvoiceIds = closingInvoiceIds;
    }

    /**
     * Stores the list reference as given, so later changes to the caller's list show through this
     * request.
     */
    public void setInvoicePositions ( final List< InvoicePositionUpdateItem > invoicePositions ) {

        this.invoicePositions = invoicePositions;
    }

    public void setInvoiceSupplements ( final List< InvoiceSupplementUpdateItem > invoiceSupplements ) {

        this.invoiceSupplements = invoiceSupplements;
    }
}
