package de.minerel.erp.service.service.security.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Stopwatch;
import com.google.common.cache.Cache;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Range;
import com.google.common.collect.Streams;

import de.lanneria.common.helper.DateTimeHelper;
import de.minerel.erp.service.configuration.CacheNames;
import de.minerel.erp.service.helper.EmployeeHelper;
import de.minerel.erp.service.model.internal.costcenter.CostCenterFilter;
import de.minerel.erp.service.model.internal.eventbus.UserChangeMessage;
import de.minerel.erp.service.model.internal.user.CachedUser;
import de.minerel.erp.service.model.internal.user.UserCacheUpdateBucket;
import de.minerel.erp.service.model.jpa.EntityState;
import de.minerel.erp.service.model.jpa.businessunit.UserCostCenter;
import de.minerel.erp.service.model.jpa.employee.contract.LaborUnionContract;
import de.minerel.erp.service.model.jpa.employee.contract.LaborUnionWageGroup;
import de.minerel.erp.service.model.jpa.user.EPrivilege;
import de.minerel.erp.service.model.jpa.user.User;
import de.minerel.erp.service.service.handler.UserHandler;
import de.minerel.erp.service.service.mapper.CacheMapper;
import de.minerel.erp.service.service.security.AuthenticationHelper;
import de.minerel.erp.service.service.security.PrivilegeService;
import de.minerel.erp.service.service.security.UserService;

import java.time.LocalDate;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationListener;
import org.springframework.data.domain.Pageable;
import org.springframework.security.access.AuthorizationServiceException;
import org.springframework.stereotype.Service;

/**
 * Caches Entities from Database
 * <p>
 * After calling a escalating method, like PUT, PATCH or DELETE the Cache should be invalidated / refreshed via {@link
 * #onApplicationEvent(UserChangeMessage)}
 */
@Service
public class CachingUserServiceImpl implements UserService, ApplicationListener<UserChangeMessage>, CacheNames
{

    private static final Logger log = LogManager.getLogger(CachingUserServiceImpl.class);

    private final AuthenticationHelper authenticationHelper;

    private final UserHandler userHandler;

    private final Cache<String, Iterable<CachedUser>> usersAssignedToCache;

    private final Cache<LocalDate, Iterable<CachedUser>> usersValidAtReferenceDate;

    private final Cache<String, Iterable<EPrivilege>> userPrivilegeCache;

    private final CacheMapper cacheMapper;

    private final PrivilegeService privilegeService;

    /**
     * Holds the result of all(); an empty list means not loaded and is also how onApplicationEvent
     * forces a reload.
     */
    private final AtomicReference<Iterable<CachedUser>> allCache = new AtomicReference<>(ImmutableList.of());

    @Autowired
    public CachingUserServiceImpl(final AuthenticationHelper authenticationHelper, final UserHandler userHandler,
            @Qualifier("user_hierarchy_cache") final Cache<String, Iterable<CachedUser>> usersAssignedToCache,
            @Qualifier("user_valid_at_month_cache") final Cache<LocalDate,
                    Iterable<CachedUser>> usersValidAtReferenceDate,
            @Qualifier("user_privilege_cache") final Cache<String, Iterable<EPrivilege>> userPrivilegeCache,
            final CacheMapper cacheMapper, final PrivilegeService privilegeService)
    {
        this.authenticationHelper = authenticationHelper;
        this.userHandler = userHandler;
        this.usersAssignedToCache = usersAssignedToCache;
        this.usersValidAtReferenceDate = usersValidAtReferenceDate;
        this.userPrivilegeCache = userPrivilegeCache;
        this.cacheMapper = cacheMapper;
        this.privilegeService = privilegeService;
    }

    /**
     * Invalidates the cached entries of the User referenced by given {@code changeMessage}, as well as all cached user
     * lists
     *
     * @param changeMessage the message referencing the changed {@link User}
     */
    @Override
    public void onApplicationEvent(@NonNull final UserChangeMessage changeMessage)
    {
        User user = changeMessage.getEntity();
        // All hierarchy entries are dropped, since lists of leads may contain this user.
        usersAssignedToCache.invalidateAll();

        // Trimmed to empty so a null or blank user name skips the privilege invalidation instead
        // of invalidating a blank key.
        String username = StringUtils.trimToEmpty(user.getUsername());

        if (StringUtils.isNotBlank(username))
        {
            userPrivilegeCache.invalidate(username);
        }

        // Invalidate all monthly user caches
        usersValidAtReferenceDate.invalidateAll();
        // Resets the all() cache to empty, which all() reads as "reload on next call".
        allCache.set(ImmutableList.of());
    }

    /**
     * Provides all {@link User} Entities assigned to current User (including self)
     * <p>
     * The Cache will be cleared @ {@link #onApplicationEvent(UserChangeMessage)}
     *
     * @param referenceDate the Date on which the list of users shall be evaluated (this influences current title, i.e.)
     * @return a list of {@link User}s currently assigned to the current User
     */
    @NonNull
    @Override
    public Iterable<CachedUser> usersAssignedToCurrentUserAt(@NonNull final LocalDate referenceDate)
    {
        User user = authenticatedUser();
        // The hierarchy cache key combines the user id and the reference date.
        return usersAssignedToAt(user, referenceDate);
    }

    /**
     * Refreshes all Users by the given list of {@link CachedUser} (e.g. from other caches)
     *
     * @param cachedUsers The list of cached Users to fetch from DB again
     * @return the fresh version of given {@code cachedUsers}
     */
    @SuppressWarnings("UnstableApiUsage")
    @Override
    @NonNull
    public Iterable<User> refresh(@NonNull final Iterable<CachedUser> cachedUsers)
    {
        Iterable<Long> userIds = Streams.stream(cachedUsers).map(CachedUser::getId).collect(ImmutableSet.toImmutableSet());
        return userHandler.byIdsFailing(userIds);
    }

    /**
     * Provides a long living cache of all valid {@link CachedUser}s
     *
     * @return a list of all users from the database
     */
    @Override
    public Iterable<CachedUser> all()
    {
        LocalDate today = DateTimeHelper.today();

        Iterable<CachedUser> cachedUsers =
                ImmutableList.copyOf(MoreObjects.firstNonNull(allCache.get(), ImmutableList.of()));
        // An empty result from the database is never kept, so with no valid users every call
        // queries again.
        if (Iterables.isEmpty(cachedUsers))
        {
            // Range.all() fetches users regardless of validity period; the valid-state filter
            // below narrows them.
            Iterable<User> fetchedValue = userHandler.page(Pageable.unpaged(), Range.all());

            Iterable<UserCacheUpdateBucket> validUserCacheUpdateBuckets =
                    Streams.stream(fetchedValue).filter(item -> Objects.equals(item.getEntityState(), EntityState.VALID))
                            .map(item -> userCacheUpdateBucket(item, today)).collect(ImmutableList.toImmutableList());

            Iterable<CachedUser> cachedUsersNew = cacheMapper.map(validUserCacheUpdateBuckets);

            allCache.set(cachedUsersNew);

            return cachedUsersNew;
        }

        return ImmutableList.copyOf(cachedUsers);
    }

    /**
     * Provides a cache of all valid {@link CachedUser}s at given {@code referenceDate}
     *
     * @param referenceDate the Date on which the users shall be valid
     * @return a list of all users valid at given {@code referenceDate}
     */
    @NonNull
    @Override
    public Iterable<CachedUser> allActiveUsersAt(@NonNull final LocalDate referenceDate)
    {
        Iterable<CachedUser> currentUsers =
                MoreObjects.firstNonNull(usersValidAtReferenceDate.getIfPresent(referenceDate), ImmutableList.of());
        // As in all(), an empty cached list is treated as missing and refetched.
        if (Iterables.isEmpty(currentUsers))
        {
            Iterable<User> fetchedValue = userHandler.page(Pageable.unpaged(), Range.singleton(referenceDate));

            Iterable<UserCacheUpdateBucket> validUserCacheUpdateBuckets =
                    Streams.stream(fetchedValue).filter(item -> Objects.equals(item.getEntityState(), EntityState.VALID))
                            .map(item -> userCacheUpdateBucket(item, referenceDate)).collect(ImmutableList.toImmutableList());

            Iterable<CachedUser> cachedUsersNew = cacheMapper.map(validUserCacheUpdateBuckets);

            usersValidAtReferenceDate.put(referenceDate, cachedUsersNew);

            return cachedUsersNew;
        }

        return ImmutableList.copyOf(currentUsers);
    }

    /**
     * Provides all {@link User} Entities assigned to given {@code user} (including self)
     * <p>
     * The Cache will be cleared @ {@link #onApplicationEvent(UserChangeMessage)}
     *
     * @param user The user whose assigned Users to get
     * @param referenceDate the Date on which the list of users shall be evaluated (this influences current title, i.e.)
     * @return a list of {@link User}s currently assigned to given {@code user}
     */
    @Override
    @Nonnull
    public Iterable<CachedUser> usersAssignedToAt(@NonNull final User user, @NonNull final LocalDate referenceDate)
    {
        String cacheKey = cacheKey(user) + "|" + referenceDate;

        // Here a cached empty list is a hit, unlike the date caches, because only null means
        // absent.
        Iterable<CachedUser> cachedUsers = usersAssignedToCache.getIfPresent(cacheKey);

        if (null == cachedUsers)
        {
            Stopwatch sw = Stopwatch.createStarted();

            Iterable<UserCostCenter> userCostCenters =
                    MoreObjects.firstNonNull(user.getUserCostCenters(), ImmutableSet.of());

            // Only cost centres where the user is lead at the reference date count; centres
            // without a lead flag or with a null name are dropped.
            Iterable<String> costCentersWithLead =
                    Streams.stream(userCostCenters).filter(EmployeeHelper.userCostCenterAt(referenceDate))
                            .filter(item -> Objects.equals(item.getFlagLead(), Boolean.TRUE)).map(UserCostCenter::getCostCenter)
                            .filter(Objects::nonNull).collect(ImmutableSet.toImmutableSet());

            // Each led cost centre is widened to its children, and members are looked up for the
            // reference date.
            Stream<User> usersInCostCenters = Streams.stream(costCentersWithLead).map(CostCenterFilter::children)
                    .flatMap(item -> Streams.stream(userHandler.usersInCostCenter(item, referenceDate)));

            // The user comes first so the result always includes self, even with no led cost
            // centres; the set removes users found through several centres.
            Iterable<CachedUser> allCachedUsers = Stream.concat(Stream.of(user), usersInCostCenters)
                    .filter(Objects::nonNull).map(item -> userCacheUpdateBucket(item, referenceDate))
                    .map(cacheMapper::map).collect(ImmutableSet.toImmutableSet());

            usersAssignedToCache.put(cacheKey, allCachedUsers);

            long elapsed = sw.stop().elapsed(TimeUnit.MILLISECONDS);

            log.info("Refreshed Users Cache for Cost Center for: User: {}/{}, referenceDate: {} took: {} ms", user.getId(),
                    user.getUsername(), referenceDate, elapsed);

            return allCachedUsers;
        }

        return cachedUsers;
    }

    @Nonnull
    private UserCacheUpdateBucket userCacheUpdateBucket(@NonNull final User user,
            @NonNull final LocalDate referenceDate)
    {
        Optional<UserCostCenter> costCenterCandidate = EmployeeHelper.currentUserCostCenterNotFailing(user, referenceDate);

        Optional<LaborUnionContract> laborUnionContractCandidate = EmployeeHelper.currentLaborUnionContract(user, referenceDate);

        Optional<LaborUnionWageGroup> laborUnionWageGroupCandidate =
                laborUnionContractCandidate.isPresent() ? EmployeeHelper.currentWageGroup(user, referenceDate) : Optional.empty();

        // Users without a current cost centre get an empty string rather than null.
        String costCenter = costCenterCandidate.map(UserCostCenter::getCostCenter).orElse("");

        return UserCacheUpdateBucket.of(user, costCenter, laborUnionContractCandidate.orElse(null),
                laborUnionWageGroupCandidate.orElse(null));
    }

    /**
     * Provides the currently authenticated {@link User}
     *
     * @return the currently authenticated {@link User}
     */
    @Override
    @Nonnull
    public User authenticatedUser()
    {
        String currentUserName = authenticationHelper.currentUserName();
        return userHandler.byNameFailing(currentUserName);
    }

    /**
     * Check if User has {@link EPrivilege}
     *
     * @param privilege The {@link EPrivilege} to check
     * @return true if current user is allowed
     * @apiNote if false is returned, {@link #checkPrivilege(EPrivilege)} will throw {@link
     * AuthorizationServiceException}
     */
    @Override
    public boolean hasPrivilege(@NonNull final EPrivilege privilege)
    {
        // The user name serves as the privilege cache key, matching the key onApplicationEvent
        // invalidates.
        String cacheKey = authenticationHelper.currentUserName();
        User user = authenticatedUser();
        return hasPrivilege(privilege, cacheKey, user);
    }

    /**
     * Check if User has {@link EPrivilege}
     *
     * @param user The user to check
     * @param privilege The {@link EPrivilege} to check
     * @return true if given user is allowed
     */
    @Override
    public boolean hasPrivilege(@NonNull final User user, @NonNull final EPrivilege privilege)
    {
        String cacheKey = user.getUsername();
        return hasPrivilege(privilege, cacheKey, user);
    }

    private boolean hasPrivilege(@NonNull final EPrivilege privilege, @NonNull final String cacheKey,
            @NonNull final User user)
    {
        Iterable<EPrivilege> existingCachePrivileges = userPrivilegeCache.getIfPresent(cacheKey);
        // Fills the cache on a miss; it is then read back instead of using the local value, and
        // the empty-set fallback covers an entry evicted in between.
        if (null == existingCachePrivileges)
        {
            Iterable<EPrivilege> privileges = privilegeService.privileges(user);
            userPrivilegeCache.put(cacheKey, privileges);
        }

        Iterable<EPrivilege> cachedPrivileges =
                MoreObjects.firstNonNull(userPrivilegeCache.getIfPresent(cacheKey), ImmutableSet.of());

        // UNRESTRICTED grants every privilege.
        return Iterables.contains(cachedPrivileges, EPrivilege.UNRESTRICTED) || Iterables.contains(cachedPrivileges, privilege);
    }

    @Override
    public void checkPrivilege(@NonNull final EPrivilege privilege)
    {
        if (!this.hasPrivilege(privilege))
        {
            throw new AuthorizationServiceException(
                    String.format("Operation not allowed, User does not have Privilege: %s", privilege));
        }
    }

    @VisibleForTesting
    static String cacheKey(@NonNull final User user)
    {
        Long userId = user.getId();
        // A user without an id yields the key "null", so all such users share one hierarchy cache
        // entry.
        return String.format("%s", userId);
    }

}
