/*
 * Gives access to per-user settings stored as UserSetting entities, using the base handler for
 * generic persistence and the repository for lookups by user. The update and delete hooks are
 * pass-throughs. The two queries return either every setting of a user or one setting by user and
 * key.
 */
package de.minerel.erp.service.service.handler.impl;

import de.minerel.erp.service.model.jpa.profile.UserSetting;
import de.minerel.erp.service.model.jpa.user.User;
import de.minerel.erp.service.repository.UserConfigurationRepository;
import de.minerel.erp.service.service.handler.BaseHandler;
import de.minerel.erp.service.service.handler.StandardPersistenceHelper;
import de.minerel.erp.service.service.handler.UserSettingHandler;

import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserSettingHandlerImpl extends BaseHandler<UserSetting> implements UserSettingHandler {


  /**
   * Although it is typed UserConfigurationRepository, it stores UserSetting entities, as the base
   * class type and the query results show.
   */
  private final UserConfigurationRepository repository;


  @Autowired
  public UserSettingHandlerImpl(@NonNull final StandardPersistenceHelper standardPersistenceHelper, @NonNull final UserConfigurationRepository repository) {
    super(standardPersistenceHelper, repository);
    this.repository = repository;
  }


  @Override
  protected Class<UserSetting> clazz() {
    return UserSetting.class;
  }


  /**
   * Each of the four hooks returns the item unchanged.
   */
  @Override
  protected @Nonnull UserSetting beforeUpdate(final @NonNull UserSetting item) {
    return item;
  }


  @Override
  protected @Nonnull UserSetting beforeDelete(final @NonNull UserSetting item) {
    return item;
  }


  @Override
  protected @Nonnull UserSetting afterUpdate(final @NonNull UserSetting item) {
    return item;
  }


  @Override
  protected @Nonnull UserSetting afterDelete(final @NonNull UserSetting item) {
    return item;
  }


  @Override
  public @Nonnull Iterable<UserSetting> allForUser(final @NonNull User user) {
    // Returns every setting owned by the given user; the @NonNull check rejects a null user with a
    // NullPointerException.
    return this.repository.findAllByUser(user);
  }


  /**
   * A missing key yields an empty Optional rather than an exception, so callers decide what
   * absence means.
   */
  @Nonnull @Override
  public Optional<UserSetting> byKeyNotFailing(final @NonNull User user, final @NonNull String key) {
    return this.repository.findByUserAndKey(user, key);
  }
}
