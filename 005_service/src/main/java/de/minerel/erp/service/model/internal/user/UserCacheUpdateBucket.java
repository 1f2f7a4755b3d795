/*
 * Carries the values needed to refresh cached data for one user: the user, a cost center string,
 * and an optional labor union contract and wage group. All fields are final and are set only
 * through of. Lombok adds getters but no setters, equals or hashCode, so instances compare by
 * identity.
 */
package de.minerel.erp.service.model.internal.user;

import de.minerel.erp.service.model.jpa.employee.contract.LaborUnionContract;
import de.minerel.erp.service.model.jpa.employee.contract.LaborUnionWageGroup;
import de.minerel.erp.service.model.jpa.user.User;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.Getter;

@Getter
public class UserCacheUpdateBucket {

  @Nonnull
  private final User user;

  @Nonnull
  private final String costCenter;

  @Nullable
  private final LaborUnionContract laborUnionContract;

  @Nullable
  private final LaborUnionWageGroup laborUnionWageGroup;

  private UserCacheUpdateBucket(@Nonnull final User user,
                                @Nonnull final String costCenter,
                                @Nullable final LaborUnionContract laborUnionContract,
                                @Nullable final LaborUnionWageGroup laborUnionWageGroup) {
    // The javax Nonnull annotations are not enforced at runtime, so these checks throw a
    // NullPointerException for a null user or cost center before any field is assigned. An empty
    // cost center string still passes.
    if (user == null) {
      throw new NullPointerException("user is marked non-null but is null");
    }
    if (costCenter == null) {
      throw new NullPointerException("costCenter is marked non-null but is null");
    }
    this.user = user;
    this.costCenter = costCenter;
    this.laborUnionContract = laborUnionContract;
    this.laborUnionWageGroup = laborUnionWageGroup;
  }

  public static UserCacheUpdateBucket of(@Nonnull final User user,
                                         @Nonnull final String costCenter,
                                         @Nullable final LaborUnionContract laborUnionContract,
                                         @Nullable final LaborUnionWageGroup laborUnionWageGroup) {
    return new UserCacheUpdateBucket(user, costCenter, laborUnionContract, laborUnionWageGroup);
  }

}
