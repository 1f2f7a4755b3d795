/*
 * Builds the cache representations of users and roles from entities. A full cached user comes from
 * a bucket that pairs the user entity with its current labor union contract, wage group and cost
 * center. A lighter autocomplete user is built from the entity alone, and roles are reduced to id,
 * name and a set of privileges. Each single-item method has a list overload that maps items in
 * iteration order into an immutable list. The class keeps no state between calls.
 */
package de.minerel.erp.service.service.mapper;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Streams;

import de.lanneria.common.helper.IterableHelper;
import de.minerel.erp.service.helper.UserHelper;
import de.minerel.erp.service.model.internal.role.CachedRole;
import de.minerel.erp.service.model.internal.user.CachedAutoCompleteUser;
import de.minerel.erp.service.model.internal.user.CachedUser;
import de.minerel.erp.service.model.internal.user.UserCacheUpdateBucket;
import de.minerel.erp.service.model.jpa.employee.contract.LaborUnionContract;
import de.minerel.erp.service.model.jpa.employee.contract.LaborUnionWageGroup;
import de.minerel.erp.service.model.jpa.user.EPrivilege;
import de.minerel.erp.service.model.jpa.user.Role;
import de.minerel.erp.service.model.jpa.user.RolePrivilege;
import de.minerel.erp.service.model.jpa.user.User;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class CacheMapper {


    /**
     * Copies the audit, identity and name fields from the user, then flattens the roles, the squad
     * leader and the bucket's current contract data into the cached user.
     */
    @Nonnull
    public CachedUser map(
            @NonNull final UserCacheUpdateBucket bucket
    ) {
        User user = bucket.getUser();
        LaborUnionContract laborUnionContract = bucket.getLaborUnionContract();
        LaborUnionWageGroup laborUnionWageGroup = bucket.getLaborUnionWageGroup();
        String costCenter = bucket.getCostCenter();

        CachedUser cachedUser = new CachedUser();

        cachedUser.setId(user.getId());
        cachedUser.setCreatedOn(user.getCreatedOn());
        cachedUser.setUpdatedOn(user.getUpdatedOn());
        cachedUser.setDeletedOn(user.getDeletedOn());
        cachedUser.setCreatedBy(user.getCreatedBy());
        cachedUser.setUpdatedBy(user.getUpdatedBy());
        cachedUser.setDeletedBy(user.getDeletedBy());
        cachedUser.setEntityState(user.getEntityState());
        cachedUser.setRowVersion(user.getRowVersion());
        cachedUser.setReferenceId(user.getReferenceId());
        cachedUser.setUsername(user.getUsername());

        cachedUser.setSalutation(user.getSalutation());
        cachedUser.setFirstName(user.getFirstName());
        cachedUser.setLastName(user.getLastName());
        cachedUser.setFullName(user.getFullName());

        // The single role from the deprecated getter is stored alongside the full role set built
        // below.
        cachedUser.setRole(user.getRoleDeprecated());

        // The roles from UserHelper are streamed twice, once for ids and once for names, so the
        // iterable must be re-iterable.
        Iterable<Role> allRoles = UserHelper.allRoles(user);
        Set<Long> allRoleIds = IterableHelper.stream(allRoles)
                .map(Role::getId)
                .collect(ImmutableSet.toImmutableSet());
        // Names are trimmed before they are added to the set, so "Admin" and " Admin " collapse
        // into one entry and a null name becomes "".
        Set<String> allRoleNames = IterableHelper.stream(allRoles)
                .map(item -> StringUtils.trimToEmpty(item.getName()))
                .collect(ImmutableSet.toImmutableSet());

        cachedUser.setRoleIds(allRoleIds);
        cachedUser.setRoleNames(allRoleNames);

        cachedUser.setSocialSecurityNumber(user.getSocialSecurityNumber());
        cachedUser.setPersonalNumber(user.getPersonalNumber());
        cachedUser.setSquadNumber(user.getSquadNumber());
        cachedUser.setSquadName(user.getSquadName());
        cachedUser.setSquadReferenceId(user.getSquadReferenceId());

        // Without a squad leader the three leader fields are not set and keep whatever value a new
        // CachedUser holds.
        User squadLeader = user.getSquadLeader();
        if (null != squadLeader) {
            cachedUser.setCurrentSquadLeaderUserId(squadLeader.getId());
            cachedUser.setCurrentSquadLeaderPersonalNumber(squadLeader.getPersonalNumber());
            cachedUser.setCurrentSquadLeaderFullName(squadLeader.getFullName());
        }

        // The cost center is copied from the bucket as given, null included, without trimming.
        cachedUser.setCurrentCostCenter(costCenter);

        // Contract and wage group are each optional: a null one leaves its own id and name unset,
        // independent of the other.
        if (null != laborUnionContract) {
            cachedUser.setCurrentLaborUnionContractId(laborUnionContract.getId());
            cachedUser.setCurrentLaborUnionContractName(laborUnionContract.getName());
        }

        if (null != laborUnionWageGroup) {
            cachedUser.setCurrentLaborUnionWageGroupId(laborUnionWageGroup.getId());
            cachedUser.setCurrentLaborUnionWageGroupName(laborUnionWageGroup.getName());
        }


        return cachedUser;
    }


    /**
     * This overload is chosen for Iterable arguments. Inside it, this::map resolves to the bucket
     * version because the stream holds buckets.
     */
    @Nonnull
    public Iterable<CachedUser> map(
            @NonNull final Iterable<UserCacheUpdateBucket> buckets
    ) {
        return Streams.stream(buckets)
                .map(this::map)
                .collect(ImmutableList.toImmutableList());
    }

    @Nonnull
    public CachedRole map(
            @NonNull final Role role
    ) {
        CachedRole cachedRole = new CachedRole();

        cachedRole.setId(role.getId());
        cachedRole.setName(role.getName());

        // A role with a null privilege list is treated as having none.
        List<RolePrivilege> rolePrivileges = MoreObjects.firstNonNull(role.getRolePrivileges(), ImmutableList.of());
        // Null privileges are dropped before collecting because an ImmutableSet does not accept
        // null elements, and duplicate privileges collapse into one.
        ImmutableSet<EPrivilege> privileges = rolePrivileges.stream()
                .map(RolePrivilege::getPrivilege)
                .filter(Objects::nonNull)
                .collect(ImmutableSet.toImmutableSet());
        cachedRole.setPrivileges(privileges);

        return cachedRole;
    }

    /**
     * Unlike in the full cached user, the name fields here are trimmed to empty strings, so they
     * are never null. The personal number is copied unchanged.
     */
    @Nonnull
    public CachedAutoCompleteUser mapAutoComplete(
            @NonNull final User user
    ) {
        CachedAutoCompleteUser cachedUser = new CachedAutoCompleteUser();

        cachedUser.setId(user.getId());
        cachedUser.setFirstName(StringUtils.trimToEmpty(user.getFirstName()));
        cachedUser.setLastName(StringUtils.trimToEmpty(user.getLastName()));
        cachedUser.setFullName(StringUtils.trimToEmpty(user.getFullName()));
        cachedUser.setPersonalNumber(user.getPersonalNumber());

        // Without a squad leader the three leader fields stay unset.
        User squadLeader = user.getSquadLeader();
        if (null != squadLeader) {
            cachedUser.setSquadLeaderUserId(squadLeader.getId());
            cachedUser.setSquadLeaderPersonalNumber(squadLeader.getPersonalNumber());
            cachedUser.setSquadLeaderFullName(StringUtils.trimToEmpty(squadLeader.getFullName()));
        }


        return cachedUser;
    }


    @Nonnull
    public Iterable<CachedAutoCompleteUser> mapAutoComplete(
            @NonNull final Iterable<User> users
    ) {
        return Streams.stream(users)
                .map(this::mapAutoComplete)
                .collect(ImmutableList.toImmutableList());
    }

}
