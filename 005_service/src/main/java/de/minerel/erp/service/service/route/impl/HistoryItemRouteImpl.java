/*
 * Gives access to history items and records changes to measurements and quotations. Reads go
 * through HistoryItemHandler, and HistoryItemMapper turns the results into response types.
 * Recording works in two steps. snapShot captures an entity's state through the matching preparer.
 * After the entity has changed, persistChanges asks the same preparer for the difference between
 * that snapshot and the entity, then saves the resulting items through the handler.
 */
package de.minerel.erp.service.service.route.impl;

import de.minerel.erp.common.response.history.v1.HistoryItemCommon;
import de.minerel.erp.common.response.history.v1.HistoryItemPageCommon;
import de.minerel.erp.service.model.internal.fieldname.EField;
import de.minerel.erp.service.model.internal.fieldname.FieldNamesFactory;
import de.minerel.erp.service.model.internal.history.MeasurementHistorySnapShot;
import de.minerel.erp.service.model.internal.history.StageHistorySnapShot;
import de.minerel.erp.service.model.jpa.history.HistoryItem;
import de.minerel.erp.service.model.jpa.history.type.EEntityClass;
import de.minerel.erp.service.model.jpa.measurement.Measurement;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.service.handler.HistoryItemHandler;
import de.minerel.erp.service.service.history.MeasurementHistoryPreparer;
import de.minerel.erp.service.service.history.StageHistoryPreparer;
import de.minerel.erp.service.service.mapper.HistoryItemMapper;
import de.minerel.erp.service.service.route.HistoryItemRoute;
import de.minerel.erp.service.service.validator.Validator;

import javax.annotation.Nonnull;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class HistoryItemRouteImpl implements HistoryItemRoute {

    private final HistoryItemMapper           mapper;
    private final HistoryItemHandler          handler;
    private final MeasurementHistoryPreparer  measurementHistoryPreparer;
    private final StageHistoryPreparer        stageHistoryPreparer;

    @Nonnull
    @Override
    @Transactional(readOnly = true)
    public HistoryItemCommon byId(final long userId) {
        var historyItem = handler.byIdFailing(userId);
        return this.mapper.map(historyItem);
    }

    @Nonnull
    @Override
    @Transactional(readOnly = true)
    public HistoryItemPageCommon page(final int page, final int size) {
        // No sort is given here, so items come back in whatever order the handler's query yields.
        var pageRequest = PageRequest.of(page, size);
        var historyItemPage = handler.page(pageRequest);
        return this.mapper.map(historyItemPage);
    }

    @Nonnull
    @Override
    @Transactional(readOnly = true)
    public HistoryItemPageCommon pageForEntity(@NonNull final String entityClazzCandidate, final long entityId, final int page, final int size) {
        var eEntityClazz = EEntityClass.lookup(entityClazzCandidate);
        // An unknown class name fails here with an error naming the field, the rejected text and
        // the allowed keys, so the handler is only called with a known class.
        if (eEntityClazz.isEmpty()) {
            throw Validator.throwEnumException(
                FieldNamesFactory.simpleFieldName(EField.ENTITY_CLASS),
                entityClazzCandidate,
                EEntityClass.class,
                EEntityClass::allowedKeys
            );
        }
        // The Optional is known to be present at this point, so the NONE fallback is never
        // reached.
        final var historyItemPage = this.handler.pageForEntity(eEntityClazz.orElse(EEntityClass.NONE), entityId, page, size);
        return this.mapper.map(historyItemPage);
    }

    @Nonnull
    @Override
    public Iterable<HistoryItem> persist(@NonNull final Iterable<HistoryItem> historyItems) {
        // Both persistChanges overloads save through this method, so every write of history items
        // in this class passes through the handler's save.
        return this.handler.save(historyItems);
    }

    @Nonnull
    @Override
    public MeasurementHistorySnapShot snapShot(@NonNull final Measurement measurement) {
        return this.measurementHistoryPreparer.snapShot(measurement);
    }

    @Nonnull
    @Override
    public Iterable<HistoryItem> persistChanges(@NonNull final MeasurementHistorySnapShot measurementHistorySnapShot, @NonNull final Measurement measurement) {
        // The snapshot must have been taken from the measurement before it was changed. The
        // preparer compares it with the current state, and only the resulting items are saved and
        // returned.
        final var difference = this.measurementHistoryPreparer.difference(measurementHistorySnapShot, measurement);
        return this.persist(difference);
    }

    @Nonnull
    @Override
    public StageHistorySnapShot snapShot(@NonNull final Quotation stage) {
        // Quotations are recorded through the stage preparer, so a stage snapshot is taken from a
        // Quotation.
        return this.stageHistoryPreparer.snapShot(stage);
    }

    @Nonnull
    @Override
    public Iterable<HistoryItem> persistChanges(@NonNull final StageHistorySnapShot stageHistorySnapShot, @NonNull final Quotation stage) {
        // Works like the measurement overload: the difference between the earlier stage snapshot
        // and the current quotation is saved and returned.
        final var difference = this.stageHistoryPreparer.difference(stageHistorySnapShot, stage);
        return this.persist(difference);
    }
}
