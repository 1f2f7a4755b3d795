/*
 * Spring service for StageNumber entities on top of BaseHandler, with pass-through update and
 * delete hooks. It adds one lookup by entity number together with stage number type. The
 * repository is shared with the base class and kept here for that lookup.
 */
package de.minerel.erp.service.service.handler;

import de.minerel.erp.service.model.jpa.invoice.StageNumber;
import de.minerel.erp.service.model.jpa.quotation.EQStageNumberType;
import de.minerel.erp.service.repository.StageNumberRepository;

import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class StageNumberHandler extends BaseHandler<StageNumber> {

    private static final Logger log = LogManager.getLogger(StageNumberHandler.class);
    private final StageNumberRepository repository;

    @Autowired
    public StageNumberHandler(final StandardPersistenceHelper standardPersistenceHelper, final StageNumberRepository repository) {
        super(standardPersistenceHelper, repository);
        this.repository = repository;
    }

    @Override
    protected Class<StageNumber> clazz() {
        return StageNumber.class;
    }

    /**
     * All four hooks return the item unchanged.
     */
    @Override
    protected @Nonnull StageNumber beforeUpdate(final @NonNull StageNumber item) {
        return item;
    }

    @Override
    protected @Nonnull StageNumber afterUpdate(final @NonNull StageNumber item) {
        return item;
    }

    @Override
    protected @Nonnull StageNumber beforeDelete(final @NonNull StageNumber item) {
        return item;
    }

    @Override
    protected @Nonnull StageNumber afterDelete(final @NonNull StageNumber item) {
        return item;
    }

    /**
     * Both the entity number and the stage number type must match. An empty Optional means no
     * StageNumber exists yet for that pair, and the caller decides whether to create one or stop.
     */
    public @Nonnull Optional<StageNumber> byEntityNumberAndStageType(
            final @NonNull String entityNumber,
            final @NonNull EQStageNumberType stageNumberType
    ) {
        return this.repository.findByEntityNumberAndStageNumberType(entityNumber, stageNumberType);
    }

}
