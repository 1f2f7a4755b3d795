/*
 * Records and lists sync log entries, each tying a message to an origin and to a referenced
 * entity. log builds a new entry, has the inherited persistence helper mark it as created, fills
 * its fields, runs the base update step and saves it. Both list methods return pages sorted by id
 * in descending order: one covers all entries, the other a single reference type and id.
 */
package de.minerel.erp.service.service.handler.impl;

import de.minerel.erp.service.model.jpa.measurement.type.EMeasurementOrigin;
import de.minerel.erp.service.model.jpa.queue.EReferenceType;
import de.minerel.erp.service.model.jpa.sync.SyncLog;
import de.minerel.erp.service.repository.SyncLogRepository;
import de.minerel.erp.service.service.handler.BaseHandler;
import de.minerel.erp.service.service.handler.InternalAuthPersistenceHelper;
import de.minerel.erp.service.service.handler.SyncLogService;

import javax.annotation.Nonnull;

import lombok.NonNull;
import lombok.extern.log4j.Log4j2;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

@Log4j2
@Service
public class SyncLogHandlerImpl extends BaseHandler<SyncLog> implements SyncLogService {


  /**
   * Kept in its concrete type for the filtered paging query; the same instance is handed to the
   * base class.
   */
  private final SyncLogRepository repository;


  @Autowired
  public SyncLogHandlerImpl(final InternalAuthPersistenceHelper persistenceHelper,
                            final SyncLogRepository repository) {

    super(persistenceHelper, repository);

    this.repository = repository;
  }


  @Nonnull
  @Override
  public SyncLog log(@NonNull final EMeasurementOrigin origin,
                     @NonNull final EReferenceType referenceType,
                     @NonNull final Long referenceId,
                     @NonNull final String message
  ) {

    final SyncLog syncLog = new SyncLog();

    // The created step is applied to the still unsaved entry before any of its fields are set.
    this.persistenceHelper.created(syncLog);

    syncLog.setOrigin(origin);
    syncLog.setReferenceType(referenceType);
    syncLog.setReferenceId(referenceId);
    syncLog.setMessage(message);

    // baseUpdate runs before save, so a new log entry goes through the same base step as other
    // updates.
    return this.repository.save(baseUpdate(syncLog));

  }


  @Nonnull
  @Override
  public Page<SyncLog> list(final int page, final int size) {
    // Pages are zero-based, and the descending id order puts the highest ids first, so page 0 with
    // size 20 holds the 20 highest ids. PageRequest.of throws an IllegalArgumentException for a
    // negative page or a size below 1.
    return this.repository.findAll(PageRequest.of(page, size, Sort.Direction.DESC, "id"));
  }


  @Nonnull
  @Override
  public Page<SyncLog> list(final int page, final int size, @NonNull final EReferenceType referenceType, @NonNull final Long referenceId) {
    // Uses the same paging and order, limited to entries whose reference type and reference id
    // both match.
    return this.repository.findAllByReferenceTypeEqualsAndReferenceIdEquals(referenceType, referenceId, PageRequest.of(page, size, Sort.Direction.DESC, "id"));
  }


  @Override
  protected Class<SyncLog> clazz() {
    return SyncLog.class;
  }


  /**
   * Each of the four hooks returns the item unchanged.
   */
  @Override
  protected @Nonnull SyncLog beforeUpdate(final @NonNull SyncLog item) {
    return item;
  }


  @Override
  protected @Nonnull SyncLog beforeDelete(final @NonNull SyncLog item) {
    return item;
  }


  @Override
  protected @Nonnull SyncLog afterUpdate(final @NonNull SyncLog item) {
    return item;
  }


  @Override
  protected @Nonnull SyncLog afterDelete(final @NonNull SyncLog item) {
    return item;
  }

}
