/*
 * Carries a changed Invoice as a Spring application event; the private constructor leaves of as
 * the only factory, and null arguments are rejected.
 */
package de.minerel.erp.service.model.internal.eventbus;

import de.minerel.erp.service.model.jpa.invoice.Invoice;

import javax.annotation.Nonnull;

import lombok.NonNull;

public class InvoiceChangeMessage extends ChangeMessage<Invoice> {

    private InvoiceChangeMessage(@NonNull final Object source, @NonNull final Invoice entity) {
        super(source, entity);
    }

    @Nonnull
    public static InvoiceChangeMessage of(@NonNull final Object source, @NonNull final Invoice entity) {

        return new InvoiceChangeMessage(source, entity);
    }

}
