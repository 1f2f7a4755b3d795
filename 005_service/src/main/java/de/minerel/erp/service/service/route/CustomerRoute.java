/*
 * Declares customer operations: lookup by id, paged and auto-complete searches over customers,
 * addresses and contact persons, create or update from a request, creation from an inquiry, state
 * changes and a SharePoint lookup. Addresses are looked up by a boxed Long id, while customers use
 * a primitive long.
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
import de.minerel.erp.common.response.customer.CustomerSharepointResponse;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;

public interface CustomerRoute {

  @Nonnull
  CustomerCommon byId(
      final long id);

  @Nonnull
  CustomerQEntitiesPageCommon qEntitiesById(
      final long id);

  /**
   * The filter is required. The boolean paged is passed along with i and i1 and the filter.
   */
  @Nonnull
  CustomerPageCommon page(
      final int i, //
      final int i1, //
      @NonNull final String filter, //
      final boolean paged);

  @Nonnull
  CustomerAutoCompleteResponse autoComplete(
      final boolean all, //
      @NonNull final String term);

  @Nonnull
  AddressCommon addressById(
      @NonNull final Long id);

  /**
   * customerId may be null, so an address search can run without a customer. filter and type must
   * be given.
   */
  @Nonnull
  AddressAutoCompleteResponse addressAutoComplete(
      @Nullable
      final Long customerId, //
      @NonNull
      final String filter, //
      @NonNull
      final String type);

  /**
   * As with addresses, the customer id is optional and only the filter is required.
   */
  @Nonnull
  ContactPersonAutoCompleteResponse contactPersonAutoComplete(
      @Nullable
      final Long customerId, //
      @NonNull
      final String filter);

  /**
   * The overload without an id and the one with a target id share the same request type.
   * fromInquiry repeats this pair.
   */
  @Nonnull
  CustomerCommon update(
      @NonNull final CustomerUpdateRequest updateRequest);

  @Nonnull
  CustomerCommon update(
      final long id, //
      @NonNull final CustomerUpdateRequest updateRequest);

  @Nonnull
  CustomerCommon fromInquiry(
      @NonNull final CustomerUpdateRequest updateRequest);

  @Nonnull
  CustomerCommon fromInquiry(
      final long id, //
      @NonNull final CustomerUpdateRequest updateRequest);

  /**
   * The new state arrives as a plain string, so its allowed values are decided by the implementing
   * class.
   */
  @Nonnull
  CustomerCommon updateStateForId(
      final long id, //
      @NonNull final String state);

  @Nonnull
  CustomerSharepointResponse sharepointById(
      final long id);

}
