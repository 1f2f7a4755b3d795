/*
 * Groups a user, that user's business units and the requested business-unit modification items
 * into one value for a bulk update. The factory of and the generated setters reject null with a
 * NullPointerException. The three Iterables are stored as given and are not copied. Equality and
 * hashCode cover all three fields, so two buckets are equal only when each pair of fields is equal
 * by its own equals.
 */
package de.minerel.erp.service.model.internal.user;

import de.minerel.erp.common.request.user.UserBusinessUnitModificationItem;
import de.minerel.erp.service.model.jpa.businessunit.BusinessUnit;
import de.minerel.erp.service.model.jpa.user.User;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;

/**
 * Collects a bulk of required updates of the business units of a user
 */
@NoArgsConstructor
@EqualsAndHashCode
@ToString
@Setter
public class UserBusinessUnitsUpdateBucket {

  /**
   * The required user
   */
  @NonNull
  private User user;

  /**
   * The business units (as {@link Iterable}) of the {@link #user}
   */
  @NonNull
  private Iterable<BusinessUnit> businessUnits;

  /**
   * Like the other fields, this stays null after the no-argument constructor until its setter is
   * called, so getUserBusinessUnitUpdateItems may return null before that.
   */
  @NonNull
  private Iterable<UserBusinessUnitModificationItem> userBusinessUnitUpdateItems;

  private UserBusinessUnitsUpdateBucket(final @NonNull User user,
                                        final @NonNull Iterable<BusinessUnit> businessUnits,
                                        final @NonNull Iterable<UserBusinessUnitModificationItem> userBusinessUnitUpdateItems
  ) {
    this.user = user;
    this.businessUnits = businessUnits;
    this.userBusinessUnitUpdateItems = userBusinessUnitUpdateItems;
  }

  public static UserBusinessUnitsUpdateBucket of(final @NonNull User user,
                                                 final @NonNull Iterable<BusinessUnit> businessUnits,
                                                 final @NonNull Iterable<UserBusinessUnitModificationItem> userBusinessUnitUpdateItems
  ) {
    return new UserBusinessUnitsUpdateBucket(user, businessUnits, userBusinessUnitUpdateItems);
  }

  @NonNull
  public Iterable<BusinessUnit> getBusinessUnits() {
    return businessUnits;
  }

  @NonNull
  public User getUser() {
    return user;
  }

  @NonNull
  public Iterable<UserBusinessUnitModificationItem> getUserBusinessUnitUpdateItems() {
    return userBusinessUnitUpdateItems;
  }
}
