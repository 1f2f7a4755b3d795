/*
 * Serves banking holiday reads and writes. Paging and single lookups go to the handler, and the
 * results are mapped to common response objects. Create and update both go through
 * mergeAndPersist, which checks the federal state, merges the request into an entity, saves it
 * through the handler and publishes a change event. Create starts from an entity made by the
 * entity factory, and update starts from the one fetched by id. Delete fetches the entity, deletes
 * it and also publishes a BankingHolidayChangeMessage, so every write path ends with an event.
 */
package de.minerel.erp.service.service.route.impl;

import de.minerel.erp.common.request.generic.BankingHolidayUpdateRequest;
import de.minerel.erp.common.response.DeleteResponse;
import de.minerel.erp.common.response.generic.BankingHolidayCommon;
import de.minerel.erp.common.response.generic.BankingHolidayPageCommon;
import de.minerel.erp.service.model.internal.bankingholiday.BankingHolidayChangeMessage;
import de.minerel.erp.service.model.internal.fieldname.EField;
import de.minerel.erp.service.model.internal.fieldname.FieldNamesFactory;
import de.minerel.erp.service.model.jpa.generic.BankingHoliday;
import de.minerel.erp.service.model.jpa.generic.EFederalState;
import de.minerel.erp.service.service.handler.BankingHolidayHandler;
import de.minerel.erp.service.service.handler.EntityFactory;
import de.minerel.erp.service.service.mapper.BankingHolidayMapper;
import de.minerel.erp.service.service.route.BankingHolidayRoute;
import de.minerel.erp.service.service.validator.Validator;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;

@Service
public class BankingHolidayRouteImpl implements BankingHolidayRoute {

  private static final Logger                          log = LogManager.getLogger(BankingHolidayRouteImpl.class);
  private final        EntityFactory                   entityFactory;
  private final        BankingHolidayHandler           handler;
  private final        BankingHolidayMapper            mapper;
  private final        ApplicationEventPublisher       applicationEventPublisher;

  @Override
  public @Nonnull BankingHolidayPageCommon page(final int page, final int size) {
    // The page index and size go straight into PageRequest.of. Spring Data rejects a negative page
    // or a size below one with an IllegalArgumentException.
    return this.mapper.map(this.handler.page(PageRequest.of(page, size)));
  }

  @Override
  public @Nonnull BankingHolidayCommon byId(final long id) {
    return this.mapper.map(this.handler.byIdFailing(id));
  }

  @Override
  public @Nonnull BankingHolidayCommon create(@NonNull final BankingHolidayUpdateRequest updateRequest) {
    // The factory-made entity is filled and saved only in mergeAndPersist, so create gets the same
    // federal state check and change event as update.
    final BankingHoliday bankingHolidayCreated = this.entityFactory.bankingHoliday();
    return this.mergeAndPersist(bankingHolidayCreated, updateRequest);
  }

  @Override
  public @Nonnull BankingHolidayCommon update(final long id, @NonNull final BankingHolidayUpdateRequest updateRequest) {
    // The stored entity is fetched first, so the request's fields are merged onto its current
    // state rather than onto a blank entity.
    final BankingHoliday bankingHolidayExisting = this.handler.byIdFailing(id);
    return this.mergeAndPersist(bankingHolidayExisting, updateRequest);
  }

  @Override
  public @Nonnull DeleteResponse deleteById(final long id) {
    final BankingHoliday bankingHoliday        = this.handler.byIdFailing(id);
    // The event is built from the entity that delete returns, not the one fetched, and it is
    // published only after delete returns. If delete throws, no event goes out.
    final BankingHoliday deletedBankingHoliday = this.handler.delete(bankingHoliday);
    this.applicationEventPublisher.publishEvent(BankingHolidayChangeMessage.of(this, deletedBankingHoliday));
    // The response echoes the requested id.
    return DeleteResponse.of(id, "ok");
  }

  /**
   * Checks the request before any write. If the federal state does not resolve, the method stops
   * before merge, update or event. Otherwise the resolved enum is passed to mapper.merge. The
   * result of the handler's update, not the merged object, is published and mapped back.
   */
  @Nonnull
  private BankingHolidayCommon mergeAndPersist(@NonNull final BankingHoliday entity, @NonNull final BankingHolidayUpdateRequest updateRequest) {

    // an unknown or unrecognized federal state is rejected
    final String        federalStateCandidate = updateRequest.getFederalState();
    // UNKNOWN is the fallback given to lookup. Any candidate that ends up as UNKNOWN, including
    // one that names it directly, is rejected by the check below.
    final EFederalState federalState          = EFederalState.lookup(federalStateCandidate, EFederalState.UNKNOWN);

    if (EFederalState.UNKNOWN == federalState) {
      // The thrown exception names the banking holiday federal state field and the rejected
      // candidate, and takes the allowed keys from EFederalState::allowedKeys.
      throw Validator.throwEnumException(FieldNamesFactory.simpleFieldName(EField.BANKING_HOLIDAY__FEDERAL_STATE), federalStateCandidate, EFederalState.class, EFederalState::allowedKeys);
    } else {
      final BankingHoliday bankingHolidayMerged  = this.mapper.merge(entity, updateRequest, federalState);
      final BankingHoliday bankingHolidayUpdated = this.handler.update(bankingHolidayMerged);
      this.applicationEventPublisher.publishEvent(BankingHolidayChangeMessage.of(this, bankingHolidayUpdated));
      return this.mapper.map(bankingHolidayUpdated);
    }

  }

  /**
   * Spring injects all four collaborators through this single constructor. None of them is checked
   * for null here.
   */
  public BankingHolidayRouteImpl(final EntityFactory entityFactory,
                                 final BankingHolidayHandler handler,
                                 final BankingHolidayMapper mapper,
                                 final ApplicationEventPublisher applicationEventPublisher) {
    this.entityFactory = entityFactory;
    this.handler       = handler;
    this.mapper        = mapper;
    this.applicationEventPublisher = applicationEventPublisher;
  }
}
