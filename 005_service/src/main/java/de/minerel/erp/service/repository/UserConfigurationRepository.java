/*
 * Spring Data repository for UserSetting rows, looked up per user or per user and key.
 */
package de.minerel.erp.service.repository;

import de.minerel.erp.service.model.jpa.profile.UserSetting;
import de.minerel.erp.service.model.jpa.user.User;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;

import org.springframework.data.jpa.repository.JpaRepository;

public interface UserConfigurationRepository extends JpaRepository<UserSetting, Long> {

    @Nonnull
    List<UserSetting> findAllByUser(@Nonnull final User user);

    /**
     * Spring Data throws if more than one setting matches the user and key pair.
     */
    @Nonnull
    Optional<UserSetting> findByUserAndKey(@Nonnull final User user, @Nonnull final String configurationKey);
}
