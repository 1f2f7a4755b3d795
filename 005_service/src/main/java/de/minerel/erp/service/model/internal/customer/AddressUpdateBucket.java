/*
 * Holds one address change as a value object: the Address entity being changed, an optional
 * reference address, the address type, the new text fields and the validity dates. Instances come
 * only from the static of factory, which forwards to the private constructor. Lombok's @Data adds
 * getters, equals, hashCode and toString over all fields, and a setter only for the non-final id.
 * A null in any @NonNull argument raises NullPointerException, while empty strings pass.
 */
package de.minerel.erp.service.model.internal.customer;

import de.minerel.erp.service.model.jpa.customer.Address;
import de.minerel.erp.service.model.jpa.customer.EAddressType;

import java.time.LocalDate;

import javax.annotation.Nullable;

import lombok.Data;
import lombok.NonNull;

@Data
public class AddressUpdateBucket
{
  @Nullable
  private       Long           id;
  @NonNull
  private final Address        address;
  /**
   * Unlike address, this may be null, both here and in of.
   */
  @Nullable
  private final Address        referenceAddress;
  @NonNull
  private final EAddressType   addressType;
  @NonNull
  private final String         name;
  @NonNull
  private final String         addressSuffix;
  @NonNull
  private final String         poBox;
  @NonNull
  private final String         street;
  @NonNull
  private final String         streetNo;
  @NonNull
  private final String         zipCode;
  @NonNull
  private final String         city;
  @NonNull
  private final String         email;
  @NonNull
  private final String         portal;
  @NonNull
  private final String         remarks;
  @NonNull
  private final LocalDate      validBegin;
  @NonNull
  private final LocalDate      validEnd;


  private AddressUpdateBucket(@Nullable final Long id,
                              @NonNull final Address address,
                              @Nullable final Address referenceAddress,
                              @NonNull final EAddressType addressType,
                              @NonNull final String name,
                              @NonNull final String addressSuffix,
                              @NonNull final String poBox,
                              @NonNull final String street,
                              @NonNull final String streetNo,
                              @NonNull final String zipCode,
                              @NonNull final String city,
                              @NonNull final String email,
                              @NonNull final String portal,
                              @NonNull final String remarks,
                              @NonNull final LocalDate validBegin,
                              @NonNull final LocalDate validEnd
  )
  {
    // Each field is assigned straight from its argument, with no trimming and no ordering check
    // between validBegin and validEnd, so values reach the getters exactly as passed.
    this.id = id;
    this.address = address;
    this.referenceAddress = referenceAddress;
    this.addressType = addressType;
    this.name = name;
    this.addressSuffix = addressSuffix;
    this.poBox = poBox;
    this.street = street;
    this.streetNo = streetNo;
    this. zipCode = zipCode;
    this.  city = city;
    this. email = email;
    this.  portal = portal;
    this.remarks = remarks;
    this.validBegin = validBegin;
    this.validEnd = validEnd;
  }


  public static AddressUpdateBucket of(@Nullable final Long id,
                                       @NonNull final Address address,
                                       @Nullable final Address referenceAddress,
                                       @NonNull final EAddressType addressType,
                                       @NonNull final String name,
                                       @NonNull final String addressSuffix,
                                       @NonNull final String poBox,
                                       @NonNull final String street,
                                       @NonNull final String streetNo,
                                       @NonNull final String zipCode,
                                       @NonNull final String city,
                                       @NonNull final String email,
                                       @NonNull final String portal,
                                       @NonNull final String remarks,
                                       @NonNull final LocalDate validBegin,
                                       @NonNull final LocalDate validEnd
  )
  {
    return new AddressUpdateBucket(id, address, referenceAddress, addressType, name, addressSuffix, poBox, street, streetNo, zipCode, city, email, portal, remarks, validBegin, validEnd);
  }

}
