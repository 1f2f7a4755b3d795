/*
 * Serves lists of valid users for auto-completion, cached per date range and month-truncation
 * flag. allActiveUserInDateRange builds a text key from both arguments and returns a copy of the
 * cached list on a hit. On a miss, it loads every user for the range unpaged, keeps those in VALID
 * state, maps them and stores the result. Any UserChangeMessage clears all entries, so the next
 * request reloads through the user handler. refresh and singleton convert between cached entries
 * and entities without touching the cache.
 */
package de.minerel.erp.service.service.security.impl;

import com.google.common.base.MoreObjects;
import com.google.common.cache.Cache;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Range;
import com.google.common.collect.Streams;

import de.minerel.erp.service.configuration.CacheNames;
import de.minerel.erp.service.model.internal.eventbus.UserChangeMessage;
import de.minerel.erp.service.model.internal.user.CachedAutoCompleteUser;
import de.minerel.erp.service.model.jpa.EntityState;
import de.minerel.erp.service.model.jpa.user.User;
import de.minerel.erp.service.service.handler.UserHandler;
import de.minerel.erp.service.service.mapper.CacheMapper;
import de.minerel.erp.service.service.security.UserAutoCompleteService;

import java.time.LocalDate;
import java.util.Objects;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationListener;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
public class CachingUserAutoCompleteServiceImpl
        implements UserAutoCompleteService, ApplicationListener<UserChangeMessage>, CacheNames
{

    private static final Logger log = LogManager.getLogger(CachingUserAutoCompleteServiceImpl.class);

    private final UserHandler userHandler;

    /**
     * Each value is a whole user list, keyed by the text built in key(...).
     */
    private final Cache<String, Iterable<CachedAutoCompleteUser>> usersValidInDateRange;

    private final CacheMapper cacheMapper;

    @Autowired
    public CachingUserAutoCompleteServiceImpl(final UserHandler userHandler,
            @Qualifier("user_valid_in_range_cache") final Cache<String,
                    Iterable<CachedAutoCompleteUser>> usersValidInDateRange,
            final CacheMapper cacheMapper)
    {
        this.userHandler = userHandler;
        this.usersValidInDateRange = usersValidInDateRange;
        this.cacheMapper = cacheMapper;
    }

    @Override
    public void onApplicationEvent(@NonNull final UserChangeMessage changeMessage)
    {
        // Keys are ranges rather than users, so every list that might hold the changed user is
        // dropped at once.
        usersValidInDateRange.invalidateAll();
    }

    @NonNull
    @SuppressWarnings("UnstableApiUsage")
    @Override
    public Iterable<User> refresh(@NonNull final Iterable<CachedAutoCompleteUser> cachedUsers)
    {
        // Ids are collected into a set, so a user listed twice is requested once.
        Iterable<Long> userIds =
                Streams.stream(cachedUsers).map(CachedAutoCompleteUser::getId).collect(ImmutableSet.toImmutableSet());
        return userHandler.byIdsFailing(userIds);
    }


    /**
     * Provides a cache of all valid {@link CachedAutoCompleteUser}s in the given {@code dateRange}
     *
     * @param dateRange the range the users shall be valid in
     * @param truncateDateToMonth is the requested {@code dateRange} truncated to months?
     * @return a list of all valid users in the given range
     * @see #key(Range, boolean)
     */
    @NonNull
    @Override
    public Iterable<CachedAutoCompleteUser> allActiveUserInDateRange(
            @NonNull final Range<LocalDate> dateRange, final boolean truncateDateToMonth)
    {
        String key = key(dateRange, truncateDateToMonth);
        Iterable<CachedAutoCompleteUser> currentUsers =
                MoreObjects.firstNonNull(usersValidInDateRange.getIfPresent(key), ImmutableList.of());
        // A cached empty list is treated like a miss, so a range with no valid users queries the
        // handler again on every call.
        if (Iterables.isEmpty(currentUsers))
        {
            // Loads all users for the range in one unpaged query. The flag passed in is the one
            // that also goes into the cache key.
            Iterable<User> fetchedValue = userHandler.page(Pageable.unpaged(), dateRange, false, truncateDateToMonth);

            // Entity state is filtered here after loading, so only users in VALID state are mapped
            // and cached.
            Iterable<User> validUsers = Streams.stream(fetchedValue)
                    .filter(item -> Objects.equals(item.getEntityState(), EntityState.VALID))
                    .collect(ImmutableList.toImmutableList());

            Iterable<CachedAutoCompleteUser> cachedUsersNew = cacheMapper.mapAutoComplete(validUsers);

            usersValidInDateRange.put(key, cachedUsersNew);

            return cachedUsersNew;
        }

        return ImmutableList.copyOf(currentUsers);
    }

    /**
     * Creates a single-entry {@link Iterable} for the given {@code user}
     *
     * @param user user to wrap
     * @return a single-entry {@link Iterable} for the given {@code user}
     */
    @Nonnull
    @Override
    public Iterable<CachedAutoCompleteUser> singleton(@NonNull final User user)
    {
        // Uses the same mapper as the cached lists, so the single entry has the same shape, but it
        // is never stored.
        return cacheMapper.mapAutoComplete(ImmutableList.of(user));
    }


    @Nonnull
    private static String key(@NonNull final Range<LocalDate> range, final boolean truncateDateToMonth)
    {
        // The key relies on Range.toString, so ranges with equal bounds and bound types share an
        // entry. The same range asked for with true and with false keeps two separate entries.
        return String.format("Range: %s, TruncateToMonth: %s", range, truncateDateToMonth);
    }

}
