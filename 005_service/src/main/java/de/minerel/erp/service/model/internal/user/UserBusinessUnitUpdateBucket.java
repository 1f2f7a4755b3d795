/*
 * Pairs one user-to-business-unit link with the business unit it refers to, so both can be passed
 * on as one value. Instances come either from of, where Lombok rejects null arguments with a
 * NullPointerException, or from the no-argument constructor followed by the setters, which also
 * reject null.
 */
package de.minerel.erp.service.model.internal.user;

import de.minerel.erp.service.model.jpa.businessunit.BusinessUnit;
import de.minerel.erp.service.model.jpa.businessunit.UserBusinessUnit;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;

/**
 * Holds a {@link UserBusinessUnit} together with a {@link BusinessUnit}
 */
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@Setter
public class UserBusinessUnitUpdateBucket {

  /**
   * This field stays null after the no-argument constructor until setUserBusinessUnit is called,
   * so getUserBusinessUnit can return null before that call.
   */
  @NonNull
  private UserBusinessUnit userBusinessUnit;

  @NonNull
  private BusinessUnit businessUnit;

  private UserBusinessUnitUpdateBucket(@NonNull final UserBusinessUnit userBusinessUnit,
                                       @NonNull final BusinessUnit businessUnit
  ) {
    this.userBusinessUnit = userBusinessUnit;
    this.businessUnit = businessUnit;
  }

  public static UserBusinessUnitUpdateBucket of(@NonNull final UserBusinessUnit userBusinessUnit,
                                                @NonNull final BusinessUnit businessUnit
  ) {
    return new UserBusinessUnitUpdateBucket(userBusinessUnit, businessUnit);
  }

  @NonNull
  public UserBusinessUnit getUserBusinessUnit() {
    return this.userBusinessUnit;
  }

  @NonNull
  public BusinessUnit getBusinessUnit() {
    return this.businessUnit;
  }

}
