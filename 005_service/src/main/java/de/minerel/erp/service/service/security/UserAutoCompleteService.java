package de.minerel.erp.service.service.security;

import com.google.common.collect.Range;

import de.minerel.erp.service.model.internal.user.CachedAutoCompleteUser;
import de.minerel.erp.service.model.jpa.user.User;

import java.time.LocalDate;

import javax.annotation.Nonnull;

import lombok.NonNull;

/**
 * The UserAutoCompleteService interface provides methods for refreshing the user
 * cache used for auto-complete, as well as retrieving cached auto-complete users.
 */
public interface UserAutoCompleteService {

    /**
     * Reloads the persisted users behind cached auto-complete entries.
     */
    @Nonnull
    Iterable<User> refresh(@NonNull final Iterable<CachedAutoCompleteUser> cachedUsers);

    @Nonnull
    Iterable<CachedAutoCompleteUser> allActiveUserInDateRange(@NonNull final Range<LocalDate> dateRange,
                                                              final boolean useSignatureData);

    /**
     * Wraps a single user as a cached auto-complete result.
     */
    @Nonnull
    Iterable<CachedAutoCompleteUser> singleton(@NonNull final User user);

}
