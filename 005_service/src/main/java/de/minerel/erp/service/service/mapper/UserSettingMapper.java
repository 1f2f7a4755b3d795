/*
 * Converts UserSetting entities into response objects, either one at a time or as a list together
 * with its size, and fills a given UserSetting from a user, key and value. The list overload calls
 * the single-entity map for each element, so both produce entries in the same way.
 */
package de.minerel.erp.service.service.mapper;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Streams;

import de.minerel.erp.common.response.profile.UserSettingCommon;
import de.minerel.erp.common.response.profile.UserSettingListCommon;
import de.minerel.erp.service.model.jpa.profile.UserSetting;
import de.minerel.erp.service.model.jpa.user.User;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;
import lombok.extern.log4j.Log4j2;

import org.springframework.stereotype.Service;

@Service
@SuppressWarnings("unused")
@Log4j2
public class UserSettingMapper {

    @Nonnull
    public UserSettingCommon map(
            @NonNull
            final UserSetting userSetting
    ) {
        final UserSettingCommon common = new UserSettingCommon();

        // BaseMapper.map runs first, and the id, key and value are then set explicitly on the same
        // object.
        BaseMapper.map(userSetting, common);

        common.setId( userSetting.getId() );
        common.setKey( userSetting.getKey() );
        common.setValue( userSetting.getValue() );

        return common;
    }

    @Nonnull
    public UserSettingListCommon map(
            @NonNull
            final Iterable<UserSetting> userConfigurations
    ) {
        // The Iterable is streamed with Guava's Streams.stream and copied into an ImmutableList,
        // in iteration order.
        final List<UserSettingCommon> commons = ImmutableList.copyOf(
                Streams.stream(userConfigurations)
                        .map(this::map)
                        .iterator()
        );

        // The count passed here is the size of the copied list, so it always matches the number of
        // entries.
        return new UserSettingListCommon(commons.size(), commons);
    }


    @Nonnull
    public UserSetting merge(
            @NonNull
            final UserSetting userSetting,
            @NonNull
            final User user,
            @NonNull
            final String key,
            @Nullable
            final String value
    ) {
        // The passed-in instance is changed in place and then returned, not copied; value may be
        // null.
        userSetting.setUser(user);
        userSetting.setKey(key);
        userSetting.setValue(value);

        return userSetting;
    }
}
