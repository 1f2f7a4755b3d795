/*
 * Bundles a user with the cost-center update buckets for that user, each carrying an optional id
 * and a validity range. of and the setters reject null through Lombok checks. The no-argument
 * constructor leaves both fields null until the setters run. The Iterable is stored as given.
 */
package de.minerel.erp.service.model.internal.user;

import de.minerel.erp.service.model.jpa.user.User;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;

/**
 * Collects all required data to update the cost centers of a user
 */
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@Setter
public class UserCostCentersUpdateBucket {

  /**
   * The affected user
   */
  @NonNull
  private User user;

  /**
   * The required update items
   */
  @NonNull
  private Iterable<UserCostCenterUpdateBucket> userCostCenterUpdateBuckets;

  /**
   * Lombok inserts null checks for both parameters here, so of cannot build a bucket with a
   * missing user or a missing bucket list.
   */
  private UserCostCentersUpdateBucket(final @NonNull User user, final @NonNull Iterable<UserCostCenterUpdateBucket> userCostCenterUpdateBuckets) {
    this.user = user;
    this.userCostCenterUpdateBuckets = userCostCenterUpdateBuckets;
  }

  public static UserCostCentersUpdateBucket of(final @NonNull User user, final @NonNull Iterable<UserCostCenterUpdateBucket> userCostCenterUpdateBuckets) {
    return new UserCostCentersUpdateBucket(user, userCostCenterUpdateBuckets);
  }

  @NonNull
  public User getUser() {
    return this.user;
  }

  @NonNull
  public Iterable<UserCostCenterUpdateBucket> getUserCostCenterUpdateBuckets() {
    return this.userCostCenterUpdateBuckets;
  }

}
