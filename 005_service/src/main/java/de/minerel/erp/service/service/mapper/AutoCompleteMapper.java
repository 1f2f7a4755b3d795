/*
 * Turns user autocomplete buckets into the items sent to clients, one item per bucket, and wraps
 * lists of them in a response carrying the list and its size. There are two parallel pairs of
 * methods. map works on full CachedUser entries and also copies role and manager data.
 * mapAutoComplete works on CachedAutoCompleteUser entries and copies only identity, the disabled
 * flag and squad leader data. Each list method streams its buckets through the matching
 * single-item method, so a new item field must be set there.
 */
package de.minerel.erp.service.service.mapper;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;

import de.lanneria.common.helper.IterableHelper;
import de.minerel.erp.common.response.user.UserAutoCompleteItemCommon;
import de.minerel.erp.common.response.user.UserAutoCompleteResponse;
import de.minerel.erp.service.model.internal.user.AutoCompleteBucket;
import de.minerel.erp.service.model.internal.user.CachedAutoCompleteUser;
import de.minerel.erp.service.model.internal.user.CachedUser;
import de.minerel.erp.service.model.jpa.user.ERole;

import java.util.List;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.springframework.stereotype.Service;

@Service
public class AutoCompleteMapper {

    @Nonnull
    public UserAutoCompleteItemCommon map(@NonNull final AutoCompleteBucket<CachedUser> autoCompleteBucket) {

        final CachedUser user = autoCompleteBucket.getUser();
        // The disabled flag is read from the bucket, not from the user object.
        final boolean disabled = autoCompleteBucket.isDisabled();

        final UserAutoCompleteItemCommon common = new UserAutoCompleteItemCommon();
        common.setId(user.getId());
        common.setFirstName(user.getFirstName());
        common.setLastName(user.getLastName());
        common.setFullName(user.getFullName());
        common.setPersonalNumber(user.getPersonalNumber());
        common.setFlagDisabled(disabled);

        // A null role falls back to ROLE_NONE, so the item gets ROLE_NONE's authority string
        // instead of failing on a null role.
        final ERole role = MoreObjects.firstNonNull(user.getRole(), ERole.ROLE_NONE);
        final String roleName = role.getAuthority();
        common.setRole(roleName);

        // Squad leader and manager values are copied exactly as the cached getters return them,
        // with no null fallbacks.
        common.setSquadLeaderUserId(user.getCurrentSquadLeaderUserId());
        common.setSquadLeaderPersonalNumber(user.getCurrentSquadLeaderPersonalNumber());
        common.setSquadLeaderFullName(user.getCurrentSquadLeaderFullName());

        common.setManagerUserId(user.getCurrentManagerUserId());
        common.setManagerPersonalNumber(user.getCurrentManagerPersonalNumber());
        common.setManagerFullName(user.getCurrentManagerFullName());

        return common;
    }

    @Nonnull
    public UserAutoCompleteResponse map(@NonNull final Iterable<AutoCompleteBucket<CachedUser>> autoCompleteBuckets) {

        // Lombok's @NonNull throws NullPointerException for a null iterable. Items keep the
        // iteration order and are collected into an immutable list.
        final List<UserAutoCompleteItemCommon> itemsCommon = IterableHelper.stream(autoCompleteBuckets)
                .map(this::map)
                .collect(ImmutableList.toImmutableList());

        // The count is the number of mapped items; for example, three buckets give a response with
        // count 3 and three items.
        return new UserAutoCompleteResponse(itemsCommon.size(), itemsCommon);
    }

    @Nonnull
    public UserAutoCompleteItemCommon mapAutoComplete(@NonNull final AutoCompleteBucket<CachedAutoCompleteUser> autoCompleteBucket) {

        final CachedAutoCompleteUser cachedUser = autoCompleteBucket.getUser();
        final boolean flagDisabled = autoCompleteBucket.isDisabled();

        // Unlike map, this sets no role and no manager fields, so those stay at the item's
        // defaults.
        final UserAutoCompleteItemCommon common = new UserAutoCompleteItemCommon();
        common.setId(cachedUser.getId());
        common.setFirstName(cachedUser.getFirstName());
        common.setLastName(cachedUser.getLastName());
        common.setFullName(cachedUser.getFullName());
        common.setPersonalNumber(cachedUser.getPersonalNumber());
        common.setFlagDisabled(flagDisabled);
        common.setSquadLeaderUserId(cachedUser.getSquadLeaderUserId());
        common.setSquadLeaderPersonalNumber(cachedUser.getSquadLeaderPersonalNumber());
        common.setSquadLeaderFullName(cachedUser.getSquadLeaderFullName());

        return common;
    }

    @Nonnull
    public UserAutoCompleteResponse mapAutoComplete(final Iterable<AutoCompleteBucket<CachedAutoCompleteUser>> cachedUsers) {

        // Same shape as the list map, but each bucket goes through mapAutoComplete; this parameter
        // has no @NonNull check.
        final List<UserAutoCompleteItemCommon> itemsCommon = IterableHelper.stream(cachedUsers)
                .map(this::mapAutoComplete)
                .collect(ImmutableList.toImmutableList());

        return new UserAutoCompleteResponse(itemsCommon.size(), itemsCommon);
    }
}
