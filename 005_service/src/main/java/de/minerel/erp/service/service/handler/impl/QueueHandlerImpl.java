/*
 * Keeps a persistent work queue whose items point at other entities by reference type and id.
 * Producers add items through append, which always creates a new one, or through put, which reuses
 * the item already held for the same reference; both reset the failure count and run the base
 * update step before saving. Consumers pull a page of items, then delete them through processed or
 * raise their failure count through failure. User change events from Spring arrive through
 * onApplicationEvent and are queued as USER references.
 */
package de.minerel.erp.service.service.handler.impl;

import de.minerel.erp.service.configuration.ApplicationConfig;
import de.minerel.erp.service.model.internal.eventbus.UserChangeMessage;
import de.minerel.erp.service.model.jpa.queue.EQueueItemType;
import de.minerel.erp.service.model.jpa.queue.EReferenceType;
import de.minerel.erp.service.model.jpa.queue.QueueItem;
import de.minerel.erp.service.repository.QueueItemRepository;
import de.minerel.erp.service.service.handler.BaseHandler;
import de.minerel.erp.service.service.handler.EntityFactory;
import de.minerel.erp.service.service.handler.InternalAuthPersistenceHelper;
import de.minerel.erp.service.service.handler.QueueService;

import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;
import lombok.extern.log4j.Log4j2;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;

@Log4j2
@Service
public class QueueHandlerImpl extends BaseHandler<QueueItem> implements QueueService, ApplicationListener<UserChangeMessage> {


  /**
   * Supplies the maximum number of processing attempts that is handed to the pull query.
   */
  private final ApplicationConfig applicationConfig;

  private final EntityFactory       entityFactory;
  private final QueueItemRepository repository;


  @Autowired
  public QueueHandlerImpl(final ApplicationConfig applicationConfig,
                          final InternalAuthPersistenceHelper persistenceHelper, final EntityFactory entityFactory,
                          final QueueItemRepository repository) {
    super(persistenceHelper, repository);
    this.applicationConfig = applicationConfig;
    this.entityFactory = entityFactory;
    this.repository = repository;
  }


  @Override
  protected Class<QueueItem> clazz() {
    return QueueItem.class;
  }


  @Override
  protected @Nonnull QueueItem beforeUpdate(final @NonNull QueueItem item) {
    return item;
  }


  @Override
  protected @Nonnull QueueItem beforeDelete(final @NonNull QueueItem item) {
    return item;
  }


  @Override
  protected @Nonnull QueueItem afterUpdate(final @NonNull QueueItem item) {
    return item;
  }


  @Override
  protected @Nonnull QueueItem afterDelete(final @NonNull QueueItem item) {
    return item;
  }


  /**
   * Unlike put, this can produce several items for the same reference.
   */
  @Override
  public @Nonnull QueueItem append(final @NonNull EQueueItemType queueItemType, final @NonNull EReferenceType referenceType, final @NonNull Long referenceId) {

    final QueueItem queueItem = this.entityFactory.queueItem();

    queueItem.setQueueItemType(queueItemType);
    queueItem.setReferenceType(referenceType);
    queueItem.setReferenceId(referenceId);
    queueItem.setFailureAmount(0);

    return this.repository.save(baseUpdate(queueItem));

  }


  @Override
  public @Nonnull QueueItem put(final @NonNull EQueueItemType queueItemType, final @NonNull EReferenceType referenceType, final @NonNull Long referenceId) {

    // One existing item is looked up per reference type and id; if none exists, a fresh one comes
    // from the entity factory.
    final Optional<QueueItem> queueItemOptional = this.repository.findByReferenceTypeAndReferenceId(referenceType, referenceId);

    final QueueItem queueItem = queueItemOptional.orElseGet(this.entityFactory::queueItem);

    queueItem.setQueueItemType(queueItemType);
    queueItem.setReferenceType(referenceType);
    queueItem.setReferenceId(referenceId);
    // Resetting the count to 0 means a re-queued reference starts its attempts over, so an item at
    // 3 failures is back to 0.
    queueItem.setFailureAmount(0);

    return this.repository.save(baseUpdate(queueItem));

  }


  @Override
  public @Nonnull Iterable<QueueItem> pull(int limit) {
    final int maxTries = this.applicationConfig.getQueueProcessingMaxTries();
    // Always reads the first page, limit items long; PageRequest.of rejects a limit below 1 with
    // an IllegalArgumentException. The configured max tries is passed to the query along with the
    // page.
    return this.repository.pull(PageRequest.of(0, limit), maxTries);
  }


  /**
   * Finished items are deleted from the repository, not flagged.
   */
  @Override
  public void processed(final @NonNull QueueItem queueItem) {
    this.repository.delete(queueItem);
  }


  @Override
  public void processed(final @NonNull Iterable<QueueItem> queueItems) {
    this.repository.deleteAll(queueItems);
  }


  @Override
  public void failure(final @NonNull QueueItem queueItem) {
    final int currentFailureAmount = queueItem.getFailureAmount();
    // Increments the stored count, so 2 becomes 3, and saves directly without the baseUpdate step
    // that append and put use.
    queueItem.setFailureAmount(currentFailureAmount + 1);
    this.repository.save(queueItem);
  }


  /**
   * Spring calls this for each published UserChangeMessage, and it hands the user's id to updated
   * with the USER reference type.
   */
  @Override
  public void onApplicationEvent(final @NonNull UserChangeMessage userChangeMessage) {
    // queue the changed user for processing
    this.updated(EReferenceType.USER, userChangeMessage.getEntity().getId());
  }
}
