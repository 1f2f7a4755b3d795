/*
 * Pushes change notifications to PSX for customers, project teams, entities, stages and users, one
 * record per call. Each method asks its handler for records not yet notified and takes only the
 * first. It sends a notify request carrying a fixed entity-type name and the record's id as text.
 * The record is marked as notified only when the response reports success, so a failed send leaves
 * it unmarked. Each method returns the notify response, or an empty Optional when no request was
 * sent. Only the customer and project-team methods carry @Transactional.
 */
package de.minerel.erp.service.service.route.impl;

import com.google.common.collect.Iterables;

import de.minerel.erp.service.model.external.psx.ExtPsxNotifyRequest;
import de.minerel.erp.service.model.external.psx.ExtPsxNotifyResponse;
import de.minerel.erp.service.model.jpa.customer.Customer;
import de.minerel.erp.service.model.jpa.project.Project;
import de.minerel.erp.service.model.jpa.quotation.EQStageType;
import de.minerel.erp.service.model.jpa.quotation.QEntity;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.user.User;
import de.minerel.erp.service.service.handler.CustomerHandler;
import de.minerel.erp.service.service.handler.EntityHandler;
import de.minerel.erp.service.service.handler.ProjectHandler;
import de.minerel.erp.service.service.handler.StageHandler;
import de.minerel.erp.service.service.handler.UserHandler;
import de.minerel.erp.service.service.psx.PsxNotifyClientService;
import de.minerel.erp.service.service.route.PsxSyncRoute;

import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.RequiredArgsConstructor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class PsxSyncRouteImpl implements PsxSyncRoute {
  private final CustomerHandler customerHandler;

  private final ProjectHandler projectHandler;

  private final EntityHandler entityHandler;

  private final StageHandler stageHandler;

  private final UserHandler userHandler;

  private final PsxNotifyClientService psxNotifyClientService;

  private static final Logger log = LogManager.getLogger(PsxSyncRouteImpl.class);

  @Transactional
  @Override
  @Nonnull
  public Optional<ExtPsxNotifyResponse> processNextCustomer() {
    // Only the first candidate is handled per call, even when the handler returns several.
    Iterable<Customer> customerCand = this.customerHandler.nextNotNotified();

    // With no candidate nothing is sent and the method falls through to an empty Optional.
    if (!Iterables.isEmpty(customerCand)) {
      Customer customer = Iterables.get(customerCand, 0);
      Long customerId = customer.getId();
      String customerIdStr = customerId.toString();
      ExtPsxNotifyRequest request = new ExtPsxNotifyRequest();
      request.setEntityType("CUSTOMER");
      request.setEntityReferenceId(customerIdStr);
      ExtPsxNotifyResponse notify = psxNotifyClientService.notify(request);
      // Marking only on success means a failed notify keeps the customer unmarked, while the
      // failed response is still returned to the caller.
      if (notify.isSuccess()) {
        this.customerHandler.markPsxNotified(customerId);
      }
      // TODO: if(!isSuccess) { new SpecificTask TODO:  count/try `resendCount` and then if >5 notify alert or sth }
      return Optional.of(notify);
    }

    return Optional.empty();
  }

  @Override
  @Transactional
  @Nonnull
  public Optional<ExtPsxNotifyResponse> processNextProjectTeam() {
    Iterable<Project> projectCand = this.projectHandler.nextNotNotified();

    if (!Iterables.isEmpty(projectCand)) {
      Project project = Iterables.get(projectCand, 0);
      Long projectId = project.getId();
      String projectIdStr = projectId.toString();
      ExtPsxNotifyRequest request = new ExtPsxNotifyRequest();
      // Projects are announced under the entity type PROJECT_TEAM, with the project id as the
      // reference id.
      request.setEntityType("PROJECT_TEAM");
      request.setEntityReferenceId(projectIdStr);
      ExtPsxNotifyResponse notify = psxNotifyClientService.notify(request);
      if (notify.isSuccess()) {
        this.projectHandler.markPsxNotified(projectId);
      }
      // TODO: if(!isSuccess) { new SpecificTask TODO:  count/try `resendCount` and then if >5 notify alert or sth }
      return Optional.of(notify);
    }

    return Optional.empty();
  }

  @Nonnull
  @Override
  public Optional<ExtPsxNotifyResponse> processNextEntity() {
    Iterable<QEntity> entityCand = this.entityHandler.nextNotNotified();

    if (!Iterables.isEmpty(entityCand)) {
      QEntity entity = Iterables.get(entityCand, 0);
      Long entityId = entity.getId();
      String entityIdIdStr = entityId.toString();
      ExtPsxNotifyRequest request = new ExtPsxNotifyRequest();
      request.setEntityType("ENTITY");
      request.setEntityReferenceId(entityIdIdStr);
      ExtPsxNotifyResponse notify = psxNotifyClientService.notify(request);
      if (notify.isSuccess()) {
        this.entityHandler.markPsxNotified(entityId);
      }
      // TODO: if(!isSuccess) { new SpecificTask TODO:  count/try `resendCount` and then if >5 notify alert or sth }
      return Optional.of(notify);
    }

    return Optional.empty();
  }

  @Nonnull
  @Override
  public Optional<ExtPsxNotifyResponse> processNextStage() {
    Iterable<Quotation> stageCand = this.stageHandler.nextNotNotified();

    if (!Iterables.isEmpty(stageCand)) {
      Quotation stage = Iterables.get(stageCand, 0);
      Long stageId = stage.getId();
      String stageIdStr = stageId.toString();
      // The stage type decides whether PSX hears about this stage at all.
      EQStageType stageType = stage.getStageType();

      // only stage types contained in the set are notified, all others are just marked as notified
      if (Iterables.contains(EQStageType.PSX_NOTIFY_TYPES, stageType)) {
        ExtPsxNotifyRequest request = new ExtPsxNotifyRequest();
        request.setEntityType("STAGE");
        request.setEntityReferenceId(stageIdStr);
        ExtPsxNotifyResponse notify = psxNotifyClientService.notify(request);
        if (notify.isSuccess()) {
          this.stageHandler.markPsxNotified(stageId);
        }
        return Optional.of(notify);
      } else {
        // Stages of other types are marked as notified without any request, so they leave the
        // candidate list at once.
        this.stageHandler.markPsxNotified(stageId);
      }

    }

    // An empty result here covers two cases: no candidate at all, or a candidate whose type is not
    // in PSX_NOTIFY_TYPES that was just marked.
    return Optional.empty();
  }

  @Override
  @Nonnull
  public Optional<ExtPsxNotifyResponse> processNextUser() {
    Iterable<User> userCand = this.userHandler.nextNotNotified();

    if (!Iterables.isEmpty(userCand)) {
      User user = Iterables.get(userCand, 0);
      Long userId = user.getId();
      String userIdStr = userId.toString();
      ExtPsxNotifyRequest request = new ExtPsxNotifyRequest();
      request.setEntityType("USER");
      request.setEntityReferenceId(userIdStr);
      ExtPsxNotifyResponse notify = psxNotifyClientService.notify(request);
      if (notify.isSuccess()) {
        this.userHandler.markPsxNotified(userId);
      }
      // TODO: if(!isSuccess) { new SpecificTask TODO:  count/try `resendCount` and then if >5 notify alert or sth }
      return Optional.of(notify);
    }

    return Optional.empty();
  }
}
