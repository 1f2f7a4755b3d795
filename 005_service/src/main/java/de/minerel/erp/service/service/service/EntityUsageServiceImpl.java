/*
 * Records that the signed-in user used a given entity, but only when entity usage tracking is
 * switched on in the application config. The public entry point first asks the handler to clean
 * that user's earlier records for the same entity class and id, using a cutoff of now minus the
 * configured TTL in hours. It then builds a fresh usage record and persists it through the
 * handler. All collaborators are injected through the constructor and held in final fields.
 */
package de.minerel.erp.service.service.service;

import de.lanneria.common.helper.DateTimeHelper;
import de.minerel.erp.service.configuration.ApplicationConfig;
import de.minerel.erp.service.model.jpa.history.type.EEntityClass;
import de.minerel.erp.service.model.jpa.navigation.EEntityUsageType;
import de.minerel.erp.service.model.jpa.navigation.EntityUsage;
import de.minerel.erp.service.model.jpa.user.User;
import de.minerel.erp.service.service.handler.EntityFactory;
import de.minerel.erp.service.service.handler.EntityUsageHandler;
import de.minerel.erp.service.service.security.UserService;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.springframework.stereotype.Service;

@Service
public class EntityUsageServiceImpl implements EntityUsageService {

  private final ApplicationConfig applicationConfig;
  private final UserService userService;
  private final EntityFactory entityFactory;
  private final EntityUsageHandler entityUsageHandler;

  @Override
  public @Nonnull Optional<EntityUsage> entity(
      @NonNull final EEntityClass entityClass,
      @NonNull final Long id,
      @NonNull final EEntityUsageType entityUsageType
      ) {

    // With tracking off, nothing is read, cleaned or written and the caller gets an empty
    // Optional, so callers must not expect a record.
    if (applicationConfig.isEntityUsageTracking()) {
      final User user = userService.authenticatedUser();
      // Cleaning runs before the new record is created, so the record saved below is never passed
      // to the cleanup cutoff check.
      clean(user, entityClass, id);
      final EntityUsage entityUsage = entityFactory.entityUsage();
      entityUsage.setEntityClass(entityClass);
      entityUsage.setEntityId(id);
      entityUsage.setEntityUsageType(entityUsageType);
      entityUsage.setUser(user);
      // The returned record is whatever the handler's update gives back, not the locally built
      // instance.
      return Optional.of(entityUsageHandler.update(entityUsage));
    }

    return Optional.empty();
  }


  private void clean(
      @NonNull final User user,
      @NonNull final EEntityClass entityClass,
      @NonNull final Long id
      ) {

    if (applicationConfig.isEntityUsageTracking()) {
      final int entityUsageTrackingCleanupTTLHours = applicationConfig.getEntityUsageTrackingCleanupTTLHours();
      final LocalDateTime now = DateTimeHelper.now();
      // The cutoff is a fixed number of hours back: with a TTL of 24 and now at 10:00, the cutoff
      // is 10:00 on the previous day.
      final LocalDateTime nowMinusTTL = now.minus(entityUsageTrackingCleanupTTLHours, ChronoUnit.HOURS);
      entityUsageHandler.clean(user, entityClass, id, nowMinusTTL);
    }
  }


  public EntityUsageServiceImpl(
      final ApplicationConfig applicationConfig,
      final UserService userService,
      final EntityFactory entityFactory,
      final EntityUsageHandler entityUsageHandler
      ) {

    this.applicationConfig = applicationConfig;
    this.userService = userService;
    this.entityFactory = entityFactory;
    this.entityUsageHandler = entityUsageHandler;
  }
}
