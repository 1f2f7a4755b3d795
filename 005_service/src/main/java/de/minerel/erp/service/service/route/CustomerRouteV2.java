/*
 * Contract for customer operations that return the shared response types. It covers lookups by id,
 * a paged listing with an archive toggle, and autocompletion for customers, addresses and contact
 * persons. It also covers creating or updating customers, optionally from an inquiry, and changing
 * a customer's state.
 */
package de.minerel.erp.service.service.route;

import de.minerel.erp.common.request.customer.v2.CustomerUpdateRequest;
import de.minerel.erp.common.response.customer.AddressAutoCompleteResponse;
import de.minerel.erp.common.response.customer.AddressCommon;
import de.minerel.erp.common.response.customer.ContactPersonAutoCompleteResponse;
import de.minerel.erp.common.response.customer.CustomerAutoCompleteResponse;
import de.minerel.erp.common.response.customer.CustomerCommon;
import de.minerel.erp.common.response.customer.CustomerPageCommon;
import de.minerel.erp.common.response.customer.CustomerQEntitiesPageCommon;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;

public interface CustomerRouteV2 {

    @Nonnull
    CustomerCommon byId(final long id);

    /**
     * Takes the same primitive customer id as byId but returns the page-style QEntities response
     * type instead of the single customer view.
     */
    @Nonnull
    CustomerQEntitiesPageCommon qEntitiesById(final long id);

    /**
     * Parameters match CustomerHandlerV2.page, including the includeArchived switch that decides
     * whether archived customers are listed.
     */
    @Nonnull
    CustomerPageCommon page(
            final int page,
            final int size,
            @NonNull final String filterText,
            final boolean includeArchived
    );

    // AutoComplete

    @Nonnull
    CustomerAutoCompleteResponse autoComplete(
            final boolean includeArvhived,
            @NonNull final String filterText
    );

    /**
     * The id is a boxed Long marked non-null, unlike the primitive ids used elsewhere in this
     * interface.
     */
    @Nonnull
    AddressCommon addressById(@NonNull final Long id);

    /**
     * customerId is annotated nullable while both filterText and addressText are required
     * non-null.
     */
    @Nonnull
    AddressAutoCompleteResponse addressAutoComplete(
            final @Nullable Long customerId,
            final @NonNull String filterText,
            final @NonNull String addressText
    );

    /**
     * As with addresses, the customer id may be null but the filter text must be given.
     */
    @Nonnull
    ContactPersonAutoCompleteResponse contactPersonAutoComplete(
            final @Nullable Long customerId,
            final @NonNull String filterText
    );

    // Update

    @Nonnull
    CustomerCommon update(@NonNull final CustomerUpdateRequest request);

    /**
     * Overload of update that takes the target id separately from the request; the other overload
     * takes only the request.
     */
    @Nonnull
    CustomerCommon update(long id, @NonNull final CustomerUpdateRequest request);

    /**
     * Builds a customer result from an update request in the inquiry path; the overload below
     * additionally takes the inquiry id.
     */
    @Nonnull
    CustomerCommon fromInquiry(@NonNull final CustomerUpdateRequest request);

    @Nonnull
    CustomerCommon fromInquiry(long inquiryId, @NonNull final CustomerUpdateRequest request);

    /**
     * The new state is passed as a String rather than an enum value, so any conversion or
     * validation is up to the implementation.
     */
    @Nonnull
    CustomerCommon updateStateForId(long id, @NonNull final String state);
}
