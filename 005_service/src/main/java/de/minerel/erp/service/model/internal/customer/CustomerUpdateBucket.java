/*
 * Bundles one customer update: the incoming CustomerUpdateRequest, the Customer entity it applies
 * to, the customer type, and the per-address and per-contact-person update buckets. Instances are
 * created only through the static of factory. Every field is final, so @Data yields getters,
 * equals, hashCode and toString but no setters.
 */
package de.minerel.erp.service.model.internal.customer;

import de.minerel.erp.common.request.customer.v2.CustomerUpdateRequest;
import de.minerel.erp.service.model.jpa.customer.Customer;
import de.minerel.erp.service.model.jpa.customer.ECustomerType;

import java.util.List;

import lombok.Data;
import lombok.NonNull;

@Data
public class CustomerUpdateBucket
{
  @NonNull
  private final CustomerUpdateRequest         updateRequest;
  @NonNull
  private final Customer                      customer;
  @NonNull
  private final ECustomerType                 customerType;
  @NonNull
  private final List<AddressUpdateBucket>     addressUpdateBuckets;
  /**
   * Both lists are kept as the references passed in, so later changes the caller makes to them
   * show through the getters. An empty list is accepted, a null one is not.
   */
  @NonNull
  private final List<ContactPersonUpdateBucket> contactPersonUpdateBuckets;


  private CustomerUpdateBucket(@NonNull final CustomerUpdateRequest updateRequest,
                               @NonNull final Customer customer,
                               @NonNull final ECustomerType customerType,
                               @NonNull final List<AddressUpdateBucket> addressUpdateBuckets,
                               @NonNull final List<ContactPersonUpdateBucket> contactPersonUpdateBuckets
  )
  {
    this.updateRequest = updateRequest;
     this.customer = customer;
    this.customerType = customerType;
    this.  addressUpdateBuckets = addressUpdateBuckets;
    this.contactPersonUpdateBuckets = contactPersonUpdateBuckets;
  }

  public static CustomerUpdateBucket of(@NonNull final CustomerUpdateRequest updateRequest,
                                        @NonNull final Customer customer,
                                        @NonNull final ECustomerType customerType,
                                        @NonNull final List<AddressUpdateBucket> addressUpdateBuckets,
                                        @NonNull final List<ContactPersonUpdateBucket> contactPersonUpdateBuckets)
  {
    return new CustomerUpdateBucket(updateRequest, customer, customerType, addressUpdateBuckets, contactPersonUpdateBuckets);
  }

}
