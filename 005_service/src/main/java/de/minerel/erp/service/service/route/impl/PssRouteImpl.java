/*
 * Serves release-order reads and keeps local PssReleaseOrder records in step with the
 * ExtPssReleaseOrder records named by incoming reference ids. Reads resolve a quotation or id
 * through the handlers in read-only transactions and map the result. Each handle method looks up
 * the external record and finds the local order by its pss id, or starts a new one from
 * EntityFactory. It then merges the external data through PssMapper and passes the outcome to
 * saveAndEmitMessage, which recalculates, saves and queues an UPDATED entry. Each returns true
 * when the external record exists, and false without writing anything when it does not.
 */
package de.minerel.erp.service.service.route.impl;

import static de.minerel.erp.service.model.jpa.queue.EQueueItemType.UPDATED;
import static de.minerel.erp.service.model.jpa.queue.EReferenceType.PSS_RELEASE_ORDER;

import de.minerel.erp.common.response.pss.PssReleaseOrderCommon;
import de.minerel.erp.common.response.pss.PssReleaseOrdersCommon;
import de.minerel.erp.service.model.internal.pss.PssReleaseOrderUpdateBucket;
import de.minerel.erp.service.model.jpa.measurement.ExtPssReleaseOrder;
import de.minerel.erp.service.model.jpa.measurement.PssReleaseOrder;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.service.calculator.pss.PssCalculators;
import de.minerel.erp.service.service.handler.EntityFactory;
import de.minerel.erp.service.service.handler.ExtPssHandler;
import de.minerel.erp.service.service.handler.PssHandler;
import de.minerel.erp.service.service.handler.QueueService;
import de.minerel.erp.service.service.handler.StageHandler;
import de.minerel.erp.service.service.mapper.PssMapper;
import de.minerel.erp.service.service.route.PssRoute;

import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Page;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class PssRouteImpl implements PssRoute {

    private final EntityFactory       entityFactory;
    private final ExtPssHandler       extPssHandler;
    private final PssHandler          pssHandler;
    private final PssMapper           mapper;
    /**
     * Typed as StageHandler; only its quotation lookup by id is used here.
     */
    private final StageHandler        quotationService;
    private final QueueService        queueService;
    private final PssCalculators      pssCalculators;

    @Override
    public @Nonnull
    @Transactional(readOnly = true)
    PssReleaseOrdersCommon pssReleaseOrders(@NonNull final Long quotationId, @NonNull final String filterText, final int page, final int size) {
        // The quotation is resolved first, and the page of release orders is taken within it,
        // filtered by filterText.
        final Quotation quotation = quotationService.byIdFailing(quotationId);
        final Page<PssReleaseOrder> pssReleaseOrders = pssHandler.pssReleaseOrders(quotation, filterText, page, size);
        return mapper.map(pssReleaseOrders);
    }

    @Override
    public @Nonnull
    @Transactional(readOnly = true)
    PssReleaseOrderCommon byId(@NonNull final Long id) {
        return mapper.map(pssHandler.byIdFailing(id));
    }

    @Override
    public @Nonnull
    @Transactional(readOnly = true)
    PssReleaseOrderCommon byReferenceId(@NonNull final String referenceId) {
        return mapper.map(pssHandler.byReferenceIdFailing(referenceId));
    }

    /**
     * Runs inside the caller's transaction. The calculation comes before the save so that derived
     * values are stored with the record, and the queue entry carries the id read from the entity
     * pssHandler.update returns.
     */
    private @Nonnull
    PssReleaseOrder saveAndEmitMessage(final PssReleaseOrder pssReleaseOrder) {
        pssCalculators.sync().calculateAndApply(pssReleaseOrder);
        final PssReleaseOrder pssReleaseOrderSaved = pssHandler.update(pssReleaseOrder);
        queueService.put(UPDATED, PSS_RELEASE_ORDER, pssReleaseOrderSaved.getId());
        return pssReleaseOrderSaved;
    }

    @Override
    @Transactional
    public boolean handleCreated(@NonNull final Long referenceId) {
        // An unknown reference id yields false and leaves local data untouched.
        final Optional<ExtPssReleaseOrder> extPssReleaseOrderCandidate = extPssHandler.byIdNotFailing(referenceId);

        if (extPssReleaseOrderCandidate.isPresent()) {
            final ExtPssReleaseOrder extPssReleaseOrder = extPssReleaseOrderCandidate.get();
            final Long externalPssReleaseOrderId = extPssReleaseOrder.getPssId();
            // orElse evaluates entityFactory.pssReleaseOrder() before the lookup result is known,
            // so a fresh instance is built on every call but used only when no local order matches
            // the external pss id.
            final PssReleaseOrder pssReleaseOrder = pssHandler.byPssReleaseOrderIdNotFailing(externalPssReleaseOrderId)
                    .orElse(entityFactory.pssReleaseOrder());
            // The bucket pairs the external record with the found or new local order, and its
            // third value is passed as null.
            final PssReleaseOrderUpdateBucket bucket = PssReleaseOrderUpdateBucket.of(extPssReleaseOrder, pssReleaseOrder, null);
            final PssReleaseOrder pssReleaseOrderMerged = mapper.merge(bucket);
            // The saved instance is not used here; success is reported as true.
            saveAndEmitMessage(pssReleaseOrderMerged);
            return true;
        }
        return false;
    }

    @Override
    @Transactional
    public boolean handleUpdated(@NonNull final Long referenceId) {
        // Same steps as handleCreated: a missing external record gives false; otherwise the order
        // is merged, recalculated, saved and queued as UPDATED.
        final Optional<ExtPssReleaseOrder> extPssReleaseOrderCandidate = extPssHandler.byIdNotFailing(referenceId);

        if (extPssReleaseOrderCandidate.isPresent()) {
            final ExtPssReleaseOrder extPssReleaseOrder = extPssReleaseOrderCandidate.get();
            final Long externalPssReleaseOrderId = extPssReleaseOrder.getPssId();
            final PssReleaseOrder pssReleaseOrder = pssHandler.byPssReleaseOrderIdNotFailing(externalPssReleaseOrderId)
                    .orElse(entityFactory.pssReleaseOrder());
            final PssReleaseOrderUpdateBucket bucket = PssReleaseOrderUpdateBucket.of(extPssReleaseOrder, pssReleaseOrder, null);
            final PssReleaseOrder pssReleaseOrderMerged = mapper.merge(bucket);
            saveAndEmitMessage(pssReleaseOrderMerged);
            return true;
        }
        return false;
    }

    @Override
    @Transactional
    public boolean handleDeleted(@NonNull final Long referenceId) {
        // A delete notice follows the same path as create and update: the local order is merged
        // from the external record, saved and queued with UPDATED, not removed. False means the
        // external record was not found.
        final Optional<ExtPssReleaseOrder> extPssReleaseOrderCandidate = extPssHandler.byIdNotFailing(referenceId);

        if (extPssReleaseOrderCandidate.isPresent()) {
            final ExtPssReleaseOrder extPssReleaseOrder = extPssReleaseOrderCandidate.get();
            final Long externalPssReleaseOrderId = extPssReleaseOrder.getPssId();
            final PssReleaseOrder pssReleaseOrder = pssHandler.byPssReleaseOrderIdNotFailing(externalPssReleaseOrderId)
                    .orElse(entityFactory.pssReleaseOrder());
            final PssReleaseOrderUpdateBucket bucket = PssReleaseOrderUpdateBucket.of(extPssReleaseOrder, pssReleaseOrder, null);
            final PssReleaseOrder pssReleaseOrderMerged = mapper.merge(bucket);
            saveAndEmitMessage(pssReleaseOrderMerged);
            return true;
        }
        return false;
    }
}
