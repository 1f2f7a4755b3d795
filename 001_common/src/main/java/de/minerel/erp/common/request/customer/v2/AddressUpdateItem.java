/*
 * Carries one address as a nested update item, with its rowVersion inherited from UpdateItem.
 * Every text field and validBegin is guarded in two ways. The @Size limits are checked only by a
 * Bean Validation validator, while the setters reject null at once by throwing
 * NullPointerException. Only the id and validEnd have setters that accept null. toString prints
 * every field through its getter.
 */
package de.minerel.erp.common.request.customer.v2;

import de.minerel.erp.common.request.UpdateItem;

import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.media.Schema.AccessMode;

import jakarta.validation.constraints.Size;

import java.time.LocalDate;

import javax.annotation.Nonnull;

public class AddressUpdateItem extends UpdateItem {

  /**
   * This field carries no null rule, unlike the fields below it.
   */
  @Schema(
      accessMode = AccessMode.READ_WRITE,
      description = "address id, if present"
  )
  private Long id;

  @Schema(
      accessMode = AccessMode.READ_WRITE,
      description = "address type"
  )
  @Size(max = 50)
  @Nonnull
  private String addressType;

  @Schema(
      accessMode = AccessMode.READ_WRITE,
      description = "name of the address")
  @Size(max = 250)
  @Nonnull
  private String name;

  @Schema(
      accessMode = AccessMode.READ_WRITE,
      description = "address suffix / appendix of the address"
  )
  @Size(max = 250)
  @Nonnull
  private String addressSuffix;

  @Schema(
      accessMode = AccessMode.READ_WRITE,
      description = "pobox / appendix of the address"
  )
  @Size(max = 250)
  @Nonnull
  private String poBox;

  @Schema(
      accessMode = AccessMode.READ_WRITE,
      description = "street of the address")
  @Size(max = 250)
  @Nonnull
  private String street;

  @Schema(accessMode = AccessMode.READ_WRITE, description = "street no of the address")
  @Size(max = 50)
  @Nonnull
  private String streetNo;

  /**
   * The limit is 10 characters; an 11-character zip code, for example, is stored by setZipCode but
   * fails validation.
   */
  @Schema(
      accessMode = AccessMode.READ_WRITE,
      description = "zip code of the address"
  )
  @Size(max = 10)
  @Nonnull
  private String zipCode;

  @Schema(
      accessMode = AccessMode.READ_WRITE,
      description = "city of the address"
  )
  @Size(max = 250)
  @Nonnull
  private String city;

  @Schema(
      accessMode = AccessMode.READ_WRITE,
      description = "email of the address")
  @Size(max = 250)
  @Nonnull
  private String email;

  /**
   * This is the widest text field here, up to 1000 characters against 250 for most of the others.
   */
  @Schema(accessMode = AccessMode.READ_WRITE, description = "portal data of the address")
  @Size(max = 1000)
  @Nonnull
  private String portal;

  @Schema(
      accessMode = AccessMode.READ_WRITE,
      description = "remarks of the address")
  @Size(max = 250)
  @Nonnull
  private String remarks;

  /**
   * The required start of validity; the schema documents it as an ISO date string in YYYY-MM-DD
   * form.
   */
  @Schema(
      accessMode = AccessMode.READ_WRITE,
      description = "valid begin date of the address",
      type = "ISO DATE (YYYY-MM-DD)",
      example = "2021-12-31"
  )
  @Nonnull
  private LocalDate validBegin;

  @Schema(
      accessMode = AccessMode.READ_WRITE,
      description = "valid end date of the address",
      type = "ISO DATE (YYYY-MM-DD)",
      example = "2021-12-31"
  )
  private LocalDate validEnd;


  public Long getId() {
    return id;
  }

  @Nonnull
  public String getAddressType() {
    return addressType;
  }

  @Nonnull
  public String getName() {
    return name;
  }

  @Nonnull
  public String getAddressSuffix() {
    return addressSuffix;
  }

  @Nonnull
  public String getPoBox() {
    return poBox;
  }

  @Nonnull
  public String getStreet() {
    return street;
  }

  @Nonnull
  public String getStreetNo() {
    return streetNo;
  }

  @Nonnull
  public String getZipCode() {
    return zipCode;
  }

  @Nonnull
  public String getCity() {
    return city;
  }

  @Nonnull
  public String getEmail() {
    return email;
  }

  @Nonnull
  public String getPortal() {
    return portal;
  }

  @Nonnull
  public String getRemarks() {
    return remarks;
  }

  @Nonnull
  public LocalDate getValidBegin() {
    return validBegin;
  }

  public LocalDate getValidEnd() {
    return validEnd;
  }

  /**
   * This setter accepts null, so an item can be built without an id.
   */
  public void setId(Long id) {
    this.id = id;
  }

  /**
   * The null check runs before the assignment, so a rejected call leaves the previous value in
   * place; the message names the parameter, as in "addressType is marked non-null but is null".
   */
  public void setAddressType(@Nonnull String addressType) {
    if (addressType == null) {
      throw new NullPointerException("addressType is marked non-null but is null");
    } else {
      this.addressType = addressType;
    }
  }

  /**
   * Same null guard as setAddressType; length is not checked here, so a 300-character name is
   * stored and is rejected only by a validator applying the 250 limit.
   */
  public void setName(@Nonnull String name) {
    if (name == null) {
      throw new NullPointerException("name is marked non-null but is null");
    } else {
      this.name = name;
    }
  }

  public void setAddressSuffix(@Nonnull String addressSuffix) {
    if (addressSuffix == null) {
      throw new NullPointerException("addressSuffix is marked non-null but is null");
    } else {
      this.addressSuffix = addressSuffix;
    }
  }

  public void setPoBox(@Nonnull String poBox) {
    if (poBox == null) {
      throw new NullPointerException("poBox is marked non-null but is null");
    } else {
      this.poBox = poBox;
    }
  }

  public void setStreet(@Nonnull String street) {
    if (street == null) {
      throw new NullPointerException("street is marked non-null but is null");
    } else {
      this.street = street;
    }
  }

  public void setStreetNo(@Nonnull String streetNo) {
    if (streetNo == null) {
      throw new NullPointerException("streetNo is marked non-null but is null");
    } else {
      this.streetNo = streetNo;
    }
  }

  public void setZipCode(@Nonnull String zipCode) {
    if (zipCode == null) {
      throw new NullPointerException("zipCode is marked non-null but is null");
    } else {
      this.zipCode = zipCode;
    }
  }

  public void setCity(@Nonnull String city) {
    if (city == null) {
      throw new NullPointerException("city is marked non-null but is null");
    } else {
      this.city = city;
    }
  }

  public void setEmail(@Nonnull String email) {
    if (email == null) {
      throw new NullPointerException("email is marked non-null but is null");
    } else {
      this.email = email;
    }
  }

  public void setPortal(@Nonnull String portal) {
    if (portal == null) {
      throw new NullPointerException("portal is marked non-null but is null");
    } else {
      this.portal = portal;
    }
  }

  public void setRemarks(@Nonnull String remarks) {
    if (remarks == null) {
      throw new NullPointerException("remarks is marked non-null but is null");
    } else {
      this.remarks = remarks;
    }
  }

  /**
   * The date gets the same null guard as the strings.
   */
  public void setValidBegin(@Nonnull LocalDate validBegin) {
    if (validBegin == null) {
      throw new NullPointerException("validBegin is marked non-null but is null");
    } else {
      this.validBegin = validBegin;
    }
  }

  /**
   * Unlike setValidBegin, this setter accepts null, which clears the end date.
   */
  public void setValidEnd(LocalDate validEnd) {
    this.validEnd = validEnd;
  }

  /**
   * super.toString() falls through to Object's version, because UpdateItem declares no toString,
   * so the output shows the class name and hash code and rowVersion does not appear. Each getter
   * returns the raw field, so unset fields print as null.
   */
  @Override
  public String toString() {
    return "AddressUpdateItem(super=" + super.toString() + ", id=" + this.getId() + ", addressType="
        + this.getAddressType() + ", name=" + this.getName() + ", addressSuffix=" + this.getAddressSuffix()
        + ", poBox=" + this.getPoBox() + ", street=" + this.getStreet() + ", streetNo=" + this.getStreetNo()
        + ", zipCode=" + this.getZipCode() + ", city=" + this.getCity() + ", email=" + this.getEmail()
        + ", portal=" + this.getPortal() + ", remarks=" + this.getRemarks() + ", validBegin=" + this.getValidBegin()
        + ", validEnd=" + this.getValidEnd() + ")";
  }
}
