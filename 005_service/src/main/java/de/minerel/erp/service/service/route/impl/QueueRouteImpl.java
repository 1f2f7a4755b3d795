/*
 * Runs one queued item at a time through every QueueProcessor registered for the item's reference
 * type, and exposes a mapped listing of queue items. processNextItem pulls an item from
 * QueueService and runs all matching processors. It reports the item as processed only if every
 * processor succeeded, and as a failure otherwise or when no processor exists for its type.
 */
package de.minerel.erp.service.service.route.impl;

import com.google.common.collect.Multimaps;

import de.minerel.erp.common.response.queue.QueueItemListCommon;
import de.minerel.erp.service.model.jpa.queue.EReferenceType;
import de.minerel.erp.service.model.jpa.queue.QueueItem;
import de.minerel.erp.service.service.handler.QueueService;
import de.minerel.erp.service.service.mapper.QueueMapper;
import de.minerel.erp.service.service.queue.QueueProcessor;
import de.minerel.erp.service.service.route.QueueRoute;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;

import lombok.NonNull;
import lombok.extern.log4j.Log4j2;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Log4j2
public class QueueRouteImpl implements QueueRoute {
  private final QueueService service;
  private final QueueMapper mapper;
  /**
   * Reference types without any processor are absent from the map; those with several keep them in
   * the order of the injected list.
   */
  private final Map<EReferenceType, Collection<QueueProcessor>> queueHandlerMap;

  @Autowired
  public QueueRouteImpl(
    @NonNull final QueueService service,
    @NonNull final QueueMapper mapper,
    @NonNull final List<QueueProcessor> queueProcessors
  ) {
    this.service = service;
    this.mapper = mapper;
    // Multimaps.index groups processors by referenceType and builds an immutable map that rejects
    // null keys, so a processor returning a null reference type makes construction fail.
    this.queueHandlerMap = Multimaps.index(queueProcessors, QueueProcessor::referenceType).asMap();
  }

  @Override
  @Transactional(readOnly = false)
  public boolean processNextItem() {
    Optional<QueueItem> queueItemCandidate = this.service.pull();
    // An AtomicBoolean carries the result out of the lambda, because a local variable used inside
    // it must stay effectively final.
    AtomicBoolean atomicBoolean = new AtomicBoolean(false);
    queueItemCandidate.ifPresent(queueItem -> {
      // check handler availability
      EReferenceType referenceType = queueItem.getReferenceType();

      if (this.queueHandlerMap.containsKey(referenceType)) {
        // handler is available
        Collection<QueueProcessor> queueProcessors = this.queueHandlerMap.get(referenceType);

        boolean processed = true;
        for (QueueProcessor queueProcessor : queueProcessors) {
          // &= does not short-circuit, so every processor runs even after one fails; results true,
          // false, true leave processed as false.
          processed &= queueProcessor.process(queueItem);
          log.info("Processed: {}", queueItem);
        }

        if (processed) {
          this.service.processed(queueItem);
        } else {
          this.service.failure(queueItem);
        }

        atomicBoolean.set(processed);
      } else {
        log.warn("No Handler found for {}, skipping", referenceType);

        // Items with no processor get a failure amount of 999 before being recorded as a failure,
        // and the method then returns false.
        queueItem.setFailureAmount(999);
        // ...and now we got a failure as well!
        this.service.failure(queueItem);
      }
    });

    // False means no item was pulled, no processor matched, or at least one processor failed.
    return atomicBoolean.get();
  }

  @Override
  @Nonnull
  public QueueItemListCommon list(int size) {
    // Pulls up to the requested size of items and passes the size and the result to the mapper for
    // the response.
    return this.mapper.map(size, this.service.pull(size));
  }
}
