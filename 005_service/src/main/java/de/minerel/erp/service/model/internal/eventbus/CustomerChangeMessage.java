/*
 * Carries a changed Customer as a Spring application event; creation goes only through the static
 * of, and both the source and the customer must be non-null.
 */
package de.minerel.erp.service.model.internal.eventbus;

import de.minerel.erp.service.model.jpa.customer.Customer;

import javax.annotation.Nonnull;

import lombok.NonNull;

public class CustomerChangeMessage extends ChangeMessage<Customer> {

    private CustomerChangeMessage(@NonNull final Object source, @NonNull final Customer entity) {
        super(source, entity);
    }

    @Nonnull
    public static CustomerChangeMessage of(@NonNull final Object source, @NonNull final Customer entity) {

        return new CustomerChangeMessage(source, entity);
    }

}
