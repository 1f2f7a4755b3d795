package de.minerel.erp.service.service.security;

import de.lanneria.common.helper.DateTimeHelper;
import de.minerel.erp.service.model.internal.user.CachedUser;
import de.minerel.erp.service.model.jpa.user.EPrivilege;
import de.minerel.erp.service.model.jpa.user.User;

import java.time.LocalDate;

import javax.annotation.Nonnull;

import lombok.NonNull;

/**
 * Gives access to user data, the user assigned to a login, and privilege checks for the
 * authenticated user.
 */
public interface UserService {

    @Nonnull
    default Iterable<CachedUser> currentUsersAssignedToLogin() {
        return usersAssignedToCurrentUserAt(DateTimeHelper.today());
    }

    /**
     * Returns the users assigned to the current login on the given date.
     */
    @Nonnull
    Iterable<CachedUser> usersAssignedToCurrentUserAt(@NonNull final LocalDate date);

    @Nonnull
    Iterable<User> refresh(@NonNull final Iterable<CachedUser> cachedUsers);

    Iterable<CachedUser> all();

    Iterable<CachedUser> allActiveUsersAt(@NonNull final LocalDate date);

    @Nonnull
    Iterable<CachedUser> usersAssignedToAt(@NonNull final User user,
                                           @NonNull final LocalDate date);

    @Nonnull
    User authenticatedUser();

    /**
     * Checks if the authenticated user has the necessary privilege.
     *
     * @param privilege The privilege to check.
     * @return True if the user has the privilege, false otherwise.
     */
    boolean hasPrivilege(@NonNull final EPrivilege privilege);

    /**
     * Checks whether a user has a particular privilege.
     *
     * @param user      A non-null instance of a user.
     * @param privilege A non-null privilege to check.
     * @return {@code true} if the user possesses the privilege, {@code false} otherwise.
     */
    boolean hasPrivilege(@NonNull final User user,
                         @NonNull final EPrivilege privilege);

    /**
     * Checks if the authenticated user has any of the given privileges.
     *
     * @param privileges The privileges to check.
     * @return True if any privilege is present, false otherwise.
     * @throws NullPointerException If the provided privileges iterable is null.
     */
    default boolean hasAnyPrivilege(@NonNull final Iterable<EPrivilege> privileges) {
        // Stops at the first privilege held, so later privileges are never checked; an empty
        // iterable returns false.
        for (final EPrivilege privilege : privileges) {
            if (hasPrivilege(privilege)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if the authenticated user has any of the given privileges.
     *
     * @param privileges a non-null array of EPrivilege objects representing the privileges to check
     * @return true if the user has at least one of the given privileges, false otherwise
     */
    default boolean hasAnyPrivilege(@NonNull final EPrivilege... privileges) {
        // Same short-circuit as the Iterable overload; calling it with no arguments returns false.
        for (final EPrivilege privilege : privileges) {
            if (hasPrivilege(privilege)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Enforces one privilege for the authenticated user, unlike hasPrivilege, which only reports
     * it.
     */
    void checkPrivilege(@NonNull final EPrivilege privilege);

}
