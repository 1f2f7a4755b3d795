/*
 * Carries a user entity together with that user's current manager, cost center and effective wage,
 * and hands the entity to the GetBucket base constructor.
 */
package de.minerel.erp.service.model.internal;

import de.minerel.erp.service.model.jpa.user.User;

import java.math.BigDecimal;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.Getter;
import lombok.NonNull;

@Getter
public class UserGetBucket extends GetBucket<User> {

  /**
   * Manager and wage may be null, but the cost center may not; a null user or cost center throws
   * NullPointerException from Lombok's checks.
   */
  @Nullable
  private final User currentManager;
  @NonNull
  private final String currentCostCenter;
  @Nullable
  private final BigDecimal currentEffectiveWage;

  public UserGetBucket(@NonNull final User entity,
                       @Nullable final User currentManager,
                       @NonNull final String currentCostCenter,
                       @Nullable final BigDecimal currentEffectiveWage) {

    super(entity);

    this.currentManager = currentManager;
    this.currentCostCenter = currentCostCenter;
    this.currentEffectiveWage = currentEffectiveWage;
  }

  /**
   * Use factory
   */
  @Nonnull
  public static UserGetBucket of(@NonNull final User entity, @Nullable final User currentManager,
                                   @NonNull final String currentCostCenter, @Nullable final BigDecimal currentEffectiveWage) {

    // The public constructor builds the same instance, and this factory only forwards its
    // arguments to it.
    return new UserGetBucket(
      entity,
      currentManager,
      currentCostCenter,
      currentEffectiveWage
    );
  }
}
