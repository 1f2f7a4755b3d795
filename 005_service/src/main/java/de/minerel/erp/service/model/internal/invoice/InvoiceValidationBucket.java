/*
 * Immutable bundle that hands invoice validation one invoice, which may be null, with its old and
 * new state and type, the company configuration, the related measurements and the accounted final
 * invoices. The static factory copies both iterables into ImmutableLists before calling the
 * constructor. The public constructor stores whatever iterables it receives. The getters return
 * the stored references unchanged.
 */
package de.minerel.erp.service.model.internal.invoice;

import com.google.common.collect.ImmutableList;

import de.minerel.erp.service.model.jpa.configuration.ConfigurationCompany;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceState;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceType;
import de.minerel.erp.service.model.jpa.invoice.Invoice;
import de.minerel.erp.service.model.jpa.measurement.Measurement;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;

public class InvoiceValidationBucket {

    /**
     * This is the only field allowed to be null, so callers of getInvoice must check it before
     * use.
     */
    @Nullable
    private final Invoice invoice;

    @NonNull
    private final EInvoiceState invoiceStateOld;

    @NonNull
    private final EInvoiceState invoiceStateNew;

    @NonNull
    private final EInvoiceType invoiceTypeOld;

    @NonNull
    private final EInvoiceType invoiceTypeNew;

    @NonNull
    private final ConfigurationCompany configurationCompany;

    @NonNull
    private final Iterable<Measurement> measurements;

    @NonNull
    private final Iterable<Invoice> finalInvoicesAccounted;

    public InvoiceValidationBucket(@Nullable final Invoice invoice, @NonNull final EInvoiceState invoiceStateOld, @NonNull final EInvoiceState invoiceStateNew, @NonNull final EInvoiceType invoiceTypeOld, @NonNull final EInvoiceType invoiceTypeNew, @NonNull final ConfigurationCompany configurationCompany, @NonNull final Iterable<Measurement> measurements, @NonNull final Iterable<Invoice> finalInvoicesAccounted) {
        this.invoice = invoice;
        this.invoiceStateOld = invoiceStateOld;
        this.invoiceStateNew = invoiceStateNew;
        this.invoiceTypeOld = invoiceTypeOld;
        this.invoiceTypeNew = invoiceTypeNew;
        this.configurationCompany = configurationCompany;
        this.measurements = measurements;
        this.finalInvoicesAccounted = finalInvoicesAccounted;
    }

    @Nonnull
    public static InvoiceValidationBucket of(@Nullable final Invoice invoice, @NonNull final EInvoiceState invoiceStateOld, @NonNull final EInvoiceState invoiceStateNew, @NonNull final EInvoiceType invoiceTypeOld, @NonNull final EInvoiceType invoiceTypeNew, @NonNull final ConfigurationCompany configurationCompany, @NonNull final Iterable<Measurement> measurements, @NonNull final Iterable<Invoice> finalInvoices) {
        // ImmutableList.copyOf takes a snapshot, so later changes to the caller's collections do
        // not reach the bucket. It also rejects null elements. The finalInvoices parameter becomes
        // the finalInvoicesAccounted field.
        return new InvoiceValidationBucket(invoice, invoiceStateOld, invoiceStateNew, invoiceTypeOld, invoiceTypeNew, configurationCompany, ImmutableList.copyOf(measurements), ImmutableList.copyOf(finalInvoices));
    }

    @Nullable
    public Invoice getInvoice() {
        return this.invoice;
    }

    @NonNull
    public EInvoiceState getInvoiceStateOld() {
        return this.invoiceStateOld;
    }

    @NonNull
    public EInvoiceState getInvoiceStateNew() {
        return this.invoiceStateNew;
    }

    @NonNull
    public EInvoiceType getInvoiceTypeOld() {
        return this.invoiceTypeOld;
    }

    @NonNull
    public EInvoiceType getInvoiceTypeNew() {
        return this.invoiceTypeNew;
    }

    @NonNull
    public ConfigurationCompany getConfigurationCompany() {
        return this.configurationCompany;
    }

    @NonNull
    public Iterable<Measurement> getMeasurements() {
        // Built through of, this is an immutable list. Built through the constructor directly, it
        // is the caller's own collection.
        return this.measurements;
    }

    @NonNull
    public Iterable<Invoice> getFinalInvoicesAccounted() {
        return this.finalInvoicesAccounted;
    }
}
