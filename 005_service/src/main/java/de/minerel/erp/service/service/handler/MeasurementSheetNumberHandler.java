/*
 * Spring service that handles MeasurementSheetNumber entities through the shared handler base,
 * whose update and delete hooks here return the item unchanged. It adds one lookup that finds the
 * sheet number belonging to a Quotation, passed in as the stage, by calling the typed repository
 * kept from construction.
 */
package de.minerel.erp.service.service.handler;

import de.minerel.erp.service.model.jpa.measurement.MeasurementSheetNumber;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.repository.MeasurementSheetNumberRepository;

import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MeasurementSheetNumberHandler extends BaseHandler<MeasurementSheetNumber> {

    private static final Logger WARN      = LogManager.getLogger(MeasurementSheetNumberHandler.class);
    private final MeasurementSheetNumberRepository repository;

    @Override
    protected Class<MeasurementSheetNumber> clazz() {
        return MeasurementSheetNumber.class;
    }

    @Autowired
    public MeasurementSheetNumberHandler(
            final StandardPersistenceHelper standardPersistenceHelper,
            final MeasurementSheetNumberRepository repository) {
        super(standardPersistenceHelper, repository);
        // Kept so byStage can call its finder on the typed repository.
        this.repository = repository;
    }

    @Nonnull
    @Override
    protected MeasurementSheetNumber beforeUpdate(final @NonNull MeasurementSheetNumber item) {
        return item;
    }
    
    @Nonnull
    @Override
    protected MeasurementSheetNumber afterUpdate(final @NonNull MeasurementSheetNumber item) {
        return item;
    }
    
    @Nonnull
    @Override
    protected MeasurementSheetNumber beforeDelete(final @NonNull MeasurementSheetNumber item) {
        return item;
    }
    
    @Nonnull
    @Override
    protected MeasurementSheetNumber afterDelete(final @NonNull MeasurementSheetNumber item) {
        return item;
    }

    public @Nonnull
    Optional<MeasurementSheetNumber> byStage(final @NonNull Quotation stage) {
        // Yields an empty Optional when no sheet number is stored for the given quotation, instead
        // of throwing; Lombok rejects a null stage with a NullPointerException before the
        // repository is called.
        return repository.findByStage(stage);
    }
}
