/*
 * Manages TrackingPoint entities through BaseHandler without any extra queries. Each of the four
 * hooks returns its item unchanged, so this class adds no behaviour around updates or deletes. The
 * repository is also kept in a field alongside the copy passed to the superclass.
 */
package de.minerel.erp.service.service.handler;

import de.minerel.erp.service.model.jpa.tracking.TrackingPoint;
import de.minerel.erp.service.repository.TrackingPointRepository;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TrackingPointHandler extends BaseHandler<TrackingPoint> {

    private static final Logger log = LogManager.getLogger(TrackingPointHandler.class);

    private final TrackingPointRepository repository;

    @Autowired
    public TrackingPointHandler(final StandardPersistenceHelper standardPersistenceHelper, final TrackingPointRepository repository) {
        super(standardPersistenceHelper, repository);
        this.repository = repository;
    }

    @Override
    protected Class<TrackingPoint> clazz() {
        // Supplies TrackingPoint.class to the superclass, matching the handler's type parameter.
        return TrackingPoint.class;
    }

    @Nonnull
    @Override
    protected TrackingPoint beforeUpdate(@NonNull final TrackingPoint item) {
        // The hook returns the item untouched, so no field is set before an update.
        return item;
    }

    @Nonnull
    @Override
    protected TrackingPoint beforeDelete(@NonNull final TrackingPoint item) {
        return item;
    }

    @Nonnull
    @Override
    protected TrackingPoint afterUpdate(@NonNull final TrackingPoint item) {
        return item;
    }

    @Nonnull
    @Override
    protected TrackingPoint afterDelete(@NonNull final TrackingPoint item) {
        return item;
    }

}
