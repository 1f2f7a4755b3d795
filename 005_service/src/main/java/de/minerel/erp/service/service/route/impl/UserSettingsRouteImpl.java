/*
 * Serves the settings of the signed-in user, mapping every result to the common response types.
 * Reads go by id, by key, or list everything the authenticated user owns. createOrUpdate looks up
 * the user's setting by key or starts from a new factory entry, merges the key and value into it,
 * saves it and maps what the handler returns. byKey never fails for a missing key: it answers with
 * an unsaved placeholder that carries only the key.
 */
package de.minerel.erp.service.service.route.impl;

import de.minerel.erp.common.response.profile.UserSettingCommon;
import de.minerel.erp.common.response.profile.UserSettingListCommon;
import de.minerel.erp.service.model.jpa.profile.UserSetting;
import de.minerel.erp.service.model.jpa.user.User;
import de.minerel.erp.service.service.handler.EntityFactory;
import de.minerel.erp.service.service.handler.UserSettingHandler;
import de.minerel.erp.service.service.mapper.UserSettingMapper;
import de.minerel.erp.service.service.route.UserSettingsRoute;
import de.minerel.erp.service.service.security.UserService;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
public class UserSettingsRouteImpl implements UserSettingsRoute {

    private static final Logger log = LogManager.getLogger( UserSettingsRouteImpl.class );

    private final EntityFactory         entityFactory;
    private final UserService           userService;
    private final UserSettingHandler    handler;
    private final UserSettingMapper     mapper;

    @Nonnull
    @Override
    public UserSettingCommon byId( final long id ) {

        final UserSetting userSetting = this.handler.byIdFailing( id );

        return this.mapper.map( userSetting );
    }

    @Nonnull
    @Override
    public UserSettingCommon byKey( @NonNull final String key ) {

        final User user = this.userService.authenticatedUser();
        // orElse builds the placeholder on every call, even when a stored setting is found, and
        // then discards it.
        final UserSetting userSetting = this.handler.byKeyNotFailing( user, key )
                                                    .orElse( this.defaultWithKey( key ) );

        return this.mapper.map( userSetting );
    }

    @Nonnull
    @Override
    public UserSettingListCommon mySettings() {

        final User user = this.userService.authenticatedUser();
        // Only settings of the authenticated user are listed; an empty iterable is passed to the
        // mapper as is.
        final Iterable<UserSetting> userConfigurations = this.handler.allForUser( user );

        return this.mapper.map( userConfigurations );
    }

    @Nonnull
    @Override
    public UserSettingCommon createOrUpdate( @NonNull final String key, @Nullable final String value ) {

        final User user = this.userService.authenticatedUser();
        // A fresh factory entry stands in when the user has none under this key. merge receives
        // the user, key and value so that a new entry gets them too.
        final UserSetting userSetting = this.handler.byKeyNotFailing( user, key )
                                                    .orElse( this.entityFactory.profileEntry() );

        final UserSetting userSettingMerged = this.mapper.merge( userSetting, user, key, value );
        // The instance returned by update is the one mapped, so the response reflects the saved
        // state rather than the merged input.
        final UserSetting userSettingUpdated = this.handler.update( userSettingMerged );

        return this.mapper.map( userSettingUpdated );
    }

    @Nonnull
    private UserSetting defaultWithKey( final String key ) {

        // Anonymous subclass that overrides only getKey. Every other getter keeps the UserSetting
        // behaviour, and this object is never saved.
        return new UserSetting() {
            @Override
            public String getKey() {

                return key;
            }
        };
    }

    public UserSettingsRouteImpl( final EntityFactory entityFactory, final UserService userService, final UserSettingHandler handler, final UserSettingMapper mapper ) {

        this.entityFactory = entityFactory;
        this.userService = userService;
        this.handler = handler;
        this.mapper = mapper;
    }

}
