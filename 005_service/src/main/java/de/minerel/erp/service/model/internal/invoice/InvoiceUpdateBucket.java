/*
 * Collects one invoice update: the request, the invoice it targets and the optional existing
 * invoice go to UpdateBucket, while this class keeps the stage, users, addresses, tax key,
 * measurement sets, closed invoices, attachments, addendum discounts and supplement buckets
 * resolved for it. Instances come only from of, which hands its arguments straight to the private
 * constructor. Nothing is copied or validated beyond null checks, and every field is final with a
 * getter but no setter, so the bucket only carries what was resolved before the merge.
 */
package de.minerel.erp.service.model.internal.invoice;

import de.minerel.erp.common.request.invoice.InvoiceUpdateRequest;
import de.minerel.erp.service.model.internal.UpdateBucket;
import de.minerel.erp.service.model.jpa.customer.Address;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceType;
import de.minerel.erp.service.model.jpa.invoice.Invoice;
import de.minerel.erp.service.model.jpa.invoice.InvoiceAttachment;
import de.minerel.erp.service.model.jpa.invoice.TaxKey;
import de.minerel.erp.service.model.jpa.measurement.InvoiceMeasurement;
import de.minerel.erp.service.model.jpa.measurement.Measurement;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.user.User;

import javax.annotation.Nullable;

import lombok.Getter;
import lombok.NonNull;

/**
 * One invoice update: the request, the target invoice and every entity already resolved for it.
 */
@Getter
public class InvoiceUpdateBucket extends UpdateBucket<InvoiceUpdateRequest, Invoice> {

    @NonNull
    private final Quotation stage;
    /**
     * Both users, both addresses and the tax key may be null, so readers must check them before
     * use.
     */
    @Nullable
    private final User primaryResponsibleUser;
    @Nullable
    private final User assignedSquad;
    @NonNull
    private final EInvoiceType invoiceType;
    @Nullable
    private final Address invoiceAddress;
    @Nullable
    private final Address invoiceRefAddress;
    @Nullable
    private final TaxKey taxKey;
    /**
     * The three measurement Iterables are stored as passed, without copying; nothing here checks
     * how the ones to add or remove relate to measurements.
     */
    @NonNull
    private final Iterable<Measurement> measurements;
    @NonNull
    private final Iterable<Measurement> measurementsToAdd;
    @NonNull
    private final Iterable<Measurement> measurementsToRemove;
    @NonNull
    private final Iterable<InvoiceMeasurement> invoiceMeasurements;
    @NonNull
    private final Iterable<Invoice> closedInvoices;
    @NonNull
    private final Iterable<InvoiceAttachment> invoiceAttachments;
    @NonNull
    private final Iterable<AddendumDiscount> addendumDiscounts;
    /**
     * Each supplement bucket carries an id that is null for a new supplement.
     */
    @NonNull
    private final Iterable<InvoiceSupplementUpdateBucket> invoiceSupplementUpdateBuckets;

    /**
     * Private so that of is the single entry point; existing is not kept in a field here and
     * reaches only the super constructor.
     */
    private InvoiceUpdateBucket(@NonNull final InvoiceUpdateRequest request,
                                @NonNull final Invoice invoice,
                                @Nullable final Invoice existing,
                                @NonNull final Quotation stage,
                                @Nullable final User primaryResponsibleUser,
                                @Nullable final User assignedSquad,
                                @NonNull final EInvoiceType invoiceType,
                                @Nullable final Address invoiceAddress,
                                @Nullable final Address invoiceRefAddress,
                                @Nullable final TaxKey taxKey,
                                @NonNull final Iterable<Measurement> measurements,
                                @NonNull final Iterable<Measurement> measurementsToAdd,
                                @NonNull final Iterable<Measurement> measurementsToRemove,
                                @NonNull final Iterable<InvoiceMeasurement> invoiceMeasurements,
                                @NonNull final Iterable<Invoice> closedInvoices,
                                @NonNull final Iterable<InvoiceAttachment> invoiceAttachments,
                                @NonNull final Iterable<AddendumDiscount> addendumDiscounts,
                                @NonNull final Iterable<InvoiceSupplementUpdateBucket> invoiceSupplementUpdateBuckets) {
        // Lombok inserts the null checks for this constructor's @NonNull parameters right after
        // this call, so they run once UpdateBucket's constructor has returned.
        super(request, invoice, existing);
        this.stage = stage;
        this.primaryResponsibleUser = primaryResponsibleUser;
        this.assignedSquad = assignedSquad;
        this.invoiceType = invoiceType;
        this.invoiceAddress = invoiceAddress;
        this.invoiceRefAddress = invoiceRefAddress;
        this.taxKey = taxKey;
        this.measurements = measurements;
        this.measurementsToAdd = measurementsToAdd;
        this.measurementsToRemove = measurementsToRemove;
        this.invoiceMeasurements = invoiceMeasurements;
        this.closedInvoices = closedInvoices;
        this.invoiceAttachments = invoiceAttachments;
        this.addendumDiscounts = addendumDiscounts;
        this.invoiceSupplementUpdateBuckets = invoiceSupplementUpdateBuckets;
    }

    public static InvoiceUpdateBucket of(@NonNull final InvoiceUpdateRequest request,
                                         @NonNull final Invoice invoice,
                                         @Nullable final Invoice existing,
                                         @NonNull final Quotation stage,
                                         @Nullable final User primaryResponsibleUser,
                                         @Nullable final User assignedSquad,
                                         @NonNull final EInvoiceType invoiceType,
                                         @Nullable final Address invoiceAddress,
                                         @Nullable final Address invoiceRefAddress,
                                         @Nullable final TaxKey taxKey,
                                         @NonNull final Iterable<Measurement> measurements,
                                         @NonNull final Iterable<Measurement> measurementsToAdd,
                                         @NonNull final Iterable<Measurement> measurementsToRemove,
                                         @NonNull final Iterable<InvoiceMeasurement> invoiceMeasurements,
                                         @NonNull final Iterable<Invoice> closedInvoices,
                                         @NonNull final Iterable<InvoiceAttachment> invoiceAttachments,
                                         @NonNull final Iterable<AddendumDiscount> addendumDiscounts,
                                         @NonNull final Iterable<InvoiceSupplementUpdateBucket> invoiceSupplementUpdateBuckets) {
        // The argument order matches the constructor one for one; adding a field means extending
        // both signatures and this call at the same position.
        return new InvoiceUpdateBucket(request, invoice, existing, stage, primaryResponsibleUser, assignedSquad, invoiceType,
                invoiceAddress, invoiceRefAddress, taxKey, measurements, measurementsToAdd, measurementsToRemove,
                invoiceMeasurements, closedInvoices, invoiceAttachments, addendumDiscounts, invoiceSupplementUpdateBuckets);
    }
}
