/*
 * Collects what applying a user update request needs: the target user, an optional existing user,
 * a password-change flag, the encrypted password, an optional squad leader and role, the wage
 * account, and the user's roles and privileges. The constructor is private, so every instance
 * comes from the static factory, which copies the role and privilege iterables before storing
 * them.
 */
package de.minerel.erp.service.model.internal;

import com.google.common.collect.ImmutableList;

import de.minerel.erp.common.request.user.UserUpdateRequest;
import de.minerel.erp.service.model.jpa.employee.payroll.WageAccount;
import de.minerel.erp.service.model.jpa.user.EPrivilege;
import de.minerel.erp.service.model.jpa.user.Role;
import de.minerel.erp.service.model.jpa.user.User;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.Getter;
import lombok.NonNull;

@Getter
public class UserUpdateBucket extends UpdateBucket<UserUpdateRequest, User> {

  /**
   * The encrypted password is required even when this flag is false.
   */
  private final boolean changePassword;
  @NonNull
  private final String encryptedPassword;
  @Nullable
  private final User squadLeader;
  @Nullable
  private final Role role;
  @NonNull
  private final WageAccount wageAccount;
  /**
   * Both iterables hold Guava ImmutableList copies, so they cannot be modified through the
   * getters, and later changes to the caller's source collections do not show through.
   */
  @NonNull
  private final Iterable<Role> userRoles;
  @NonNull
  private final Iterable<EPrivilege> userPrivileges;

  private UserUpdateBucket(@NonNull final UserUpdateRequest updateRequest, @NonNull final User entity,
                           @Nullable final User existing, final boolean changePassword, @NonNull final String encryptedPassword,
                           @Nullable final User squadLeader, @Nullable final Role role, @NonNull final WageAccount wageAccount,
                           @NonNull final Iterable<Role> userRoles, @NonNull final Iterable<EPrivilege> userPrivileges) {

    super(updateRequest, entity, existing);

    this.changePassword = changePassword;
    this.encryptedPassword = encryptedPassword;
    this.squadLeader = squadLeader;
    this.role = role;
    this.wageAccount = wageAccount;
    this.userRoles = userRoles;
    this.userPrivileges = userPrivileges;
  }

  /**
   * Use factory
   */
  @Nonnull
  public static UserUpdateBucket of(@NonNull final UserUpdateRequest updateRequest,
                                    @NonNull final User entity,
                                    @Nullable final User existing,
                                    final boolean changePassword,
                                    @NonNull final String encryptedPassword,
                                    @Nullable final User squadLeader,
                                    @Nullable final Role role,
                                    @NonNull final WageAccount wageAccount,
                                    @NonNull final Iterable<Role> userRoles,
                                    @NonNull final Iterable<EPrivilege> userPrivileges) {

    return new UserUpdateBucket(
      updateRequest,
      entity,
      existing,
      changePassword,
      encryptedPassword,
      squadLeader,
      role,
      wageAccount,
      ImmutableList.copyOf(userRoles),
      ImmutableList.copyOf(userPrivileges)
    );
  }
}
