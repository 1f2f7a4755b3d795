package de.minerel.erp.service.service.handler;

import de.minerel.erp.service.model.jpa.profile.UserSetting;
import de.minerel.erp.service.model.jpa.user.User;

import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Settings are keyed per user. byKeyNotFailing returns empty for an unknown key instead of
 * throwing.
 */
public interface UserSettingHandler extends Handler<UserSetting> {

	/**
	 * fetch a page of all settings
	 * @param pageable pageable
	 * @return page of settings
	 */
	@Nonnull
	Page<UserSetting> page(@Nonnull final Pageable pageable);

	/**
	 * fetch all settings for user
	 * @param user user
	 * @return settings
	 */
	@Nonnull
	Iterable<UserSetting> allForUser(@NonNull final User user);

	/**
	 * get a setting by key for a user
	 *
	 * @param user target user
	 * @param key  key
	 * @return optional user setting
	 */
	@Nonnull
	Optional<UserSetting> byKeyNotFailing(@NonNull final User user, @NonNull final String key);


}
