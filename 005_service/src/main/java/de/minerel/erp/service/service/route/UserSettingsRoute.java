package de.minerel.erp.service.service.route;

import de.minerel.erp.common.request.user.UserSettingUpdateRequest;
import de.minerel.erp.common.response.profile.UserSettingCommon;
import de.minerel.erp.common.response.profile.UserSettingListCommon;

import javax.annotation.Nonnull;

import lombok.NonNull;

/**
 * Route interface for settings of the current user, addressed by id or key.
 */
public interface UserSettingsRoute {

  /**
   * get user setting by id
   *
   * @param id ids of the user setting
   *
   * @return user setting
   */
  @Nonnull UserSettingCommon byId(
      final long id);

  /**
   * get user setting by key
   *
   * @param key keys of the user settings
   *
   * @return user setting
   */
  @Nonnull UserSettingCommon byKey(
      @NonNull final String key);

  /**
   * get user settings for current user
   *
   * @return list of user settings
   */
  @Nonnull UserSettingListCommon mySettings();

  /**
   * Convenience overload that unpacks key and value from the request and delegates, so
   * implementations only write the two-string variant.
   */
  default @Nonnull UserSettingCommon createOrUpdate(
      @NonNull final UserSettingUpdateRequest userSettingUpdateRequest) {
    // Request getters are not null-checked here; a null key or value is caught by the @NonNull of
    // the overload it delegates to, if the implementation enforces it.
    final String key = userSettingUpdateRequest.getKey();
    final String value = userSettingUpdateRequest.getValue();
    return this.createOrUpdate(key, value);
  }

  /**
   * create or update user setting for current user
   *
   * @param key   of the user setting
   * @param value to store for the key
   *
   * @return updated user setting data
   */
  @Nonnull UserSettingCommon createOrUpdate(
      @NonNull final String key, @NonNull final String value);

}
