/*
 * Spring service that handles MeasurementPosition entities through the shared handler base and
 * exposes one filtered query. The update and delete hooks return the item unchanged. The query is
 * passed straight to a repository method of the same name, which receives the quotation number,
 * the accepted measurement states and the surrogate position numbers together.
 */
package de.minerel.erp.service.service.handler;

import de.minerel.erp.service.model.jpa.measurement.MeasurementPosition;
import de.minerel.erp.service.model.jpa.measurement.type.EMeasurementState;
import de.minerel.erp.service.repository.MeasurementPositionRepository;

import java.util.List;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MeasurementPositionHandler extends BaseHandler<MeasurementPosition> {

    private static final Logger WARN      = LogManager.getLogger(MeasurementPositionHandler.class);
    
    private final MeasurementPositionRepository repository;
    
    @Override
    protected Class<MeasurementPosition> clazz() {
        return MeasurementPosition.class;
    }
    
    @Autowired
    public MeasurementPositionHandler(
            final StandardPersistenceHelper standardPersistenceHelper,
            final MeasurementPositionRepository repository) {
        super(standardPersistenceHelper, repository);
        // Held in a typed field because the filtered query is a method of
        // MeasurementPositionRepository.
        this.repository = repository;
    }

    @Nonnull
    @Override
    protected MeasurementPosition beforeUpdate(final @NonNull MeasurementPosition item) {
        return item;
    }
    
    @Nonnull
    @Override
    protected MeasurementPosition beforeDelete(final @NonNull MeasurementPosition item) {
        return item;
    }
    
    @Nonnull
    @Override
    protected MeasurementPosition afterUpdate(final @NonNull MeasurementPosition item) {
        return item;
    }
    
    @Nonnull
    @Override
    protected MeasurementPosition afterDelete(final @NonNull MeasurementPosition item) {
        return item;
    }

    public @Nonnull
    List<MeasurementPosition> allForQuotationNumberAndSurrogate(
            final @NonNull String quotationNumber,
            final @NonNull Iterable<EMeasurementState> measurementStates,
            final @NonNull Iterable<String> surrogatePositionNumbers) {
        // All three arguments are forwarded as given. Lombok rejects null for any of them with a
        // NullPointerException. The handler does not check for empty state or number collections,
        // so the repository query decides that case.
        return repository.allForQuotationNumberAndSurrogate(
                quotationNumber,
                measurementStates,
                surrogatePositionNumbers);
    }
}
