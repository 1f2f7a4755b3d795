package de.minerel.erp.service.model.internal.user;

import de.minerel.erp.common.request.user.UserCostCenterUpdateItem;

import java.time.LocalDate;

import javax.annotation.Nullable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

/**
 * The class represents the validity and assignment of a user to a cost center, valid on begin and end
 */
@Getter
@EqualsAndHashCode
@ToString
public class UserCostCenterUpdateBucket {

  /**
   * Optional id associated of the assignment we want to create or update
   */
  @Nullable
  private final Long id;

  /**
   * Encapsulates the base data and the relation to the user
   */
  @NonNull
  private final UserCostCenterUpdateItem userCostCenterUpdateItem;

  /**
   * Valid start date
   */
  @NonNull
  private final LocalDate validBegin;

  /**
   * Valid end date
   */
  @NonNull
  private final LocalDate validEnd;

  /**
   * Lombok rejects a null item or date with a NullPointerException. A null id is allowed and
   * stored as is. Nothing checks that validBegin is not after validEnd.
   */
  private UserCostCenterUpdateBucket(final @Nullable Long id,
                                     final @NonNull UserCostCenterUpdateItem userCostCenterUpdateItem,
                                     final @NonNull LocalDate validBegin,
                                     final @NonNull LocalDate validEnd
  ) {
    this.id = id;
    this.userCostCenterUpdateItem = userCostCenterUpdateItem;
    this.validBegin = validBegin;
    this.validEnd = validEnd;
  }

  /**
   * A null id is accepted, while the item and both dates must be non-null.
   */
  public static UserCostCenterUpdateBucket of(final @Nullable Long id,
                                              final @NonNull UserCostCenterUpdateItem userCostCenterUpdateItem,
                                              final @NonNull LocalDate validBegin,
                                              final @NonNull LocalDate validEnd
  ) {
    return new UserCostCenterUpdateBucket(id, userCostCenterUpdateItem, validBegin, validEnd);
  }
}
