/*
 * Serves PsxReleaseOrder entities through BaseHandler, built with an
 * InternalAuthPersistenceHelper, and adds a lookup by reference id. The repository is kept with
 * its concrete type so findByReferenceId can be called. byReferenceIdFailing calls
 * byReferenceIdNotFailing and throws ResourceNotFoundException when the Optional is empty. All
 * four lifecycle overrides return their argument unchanged, so this handler adds no extra state
 * changes on update or delete.
 */
package de.minerel.erp.service.service.handler;

import de.minerel.erp.service.model.exception.response.ResourceNotFoundException;
import de.minerel.erp.service.model.internal.fieldname.EField;
import de.minerel.erp.service.model.jpa.measurement.PsxReleaseOrder;
import de.minerel.erp.service.repository.PsxReleaseOrderRepository;

import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import static de.minerel.erp.service.model.internal.fieldname.FieldNamesFactory.simpleFieldName;

/**
 * <p>PsxHandler class.</p>
 */
@Service
public class PsxHandler
    extends BaseHandler<PsxReleaseOrder> {

    /**
     * Same instance as the one passed to the base class, kept here so findByReferenceId can be
     * called.
     */
    private final PsxReleaseOrderRepository repository;

    /**
     * <p>Constructor for PsxHandler.</p>
     *
     * @param persistenceHelper a {@link InternalAuthPersistenceHelper} object
     * @param repository a {@link PsxReleaseOrderRepository} object
     */
    @Autowired
    public PsxHandler(final InternalAuthPersistenceHelper persistenceHelper, final PsxReleaseOrderRepository repository) {
        // InternalAuthPersistenceHelper is passed to the base class, as in PssHandler.
        super(persistenceHelper, repository);
        this.repository = repository;
    }

    /** {@inheritDoc} */
    @Override
    protected Class<PsxReleaseOrder> clazz() {
        return PsxReleaseOrder.class;
    }

    /** {@inheritDoc} */
    @Nonnull
    @Override
    protected PsxReleaseOrder beforeUpdate(@NonNull final PsxReleaseOrder item) {
        // Updates go through with no extra field changes.
        return item;
    }

    /** {@inheritDoc} */
    @Nonnull
    @Override
    protected PsxReleaseOrder beforeDelete(@NonNull final PsxReleaseOrder item) {
        return item;
    }

    /** {@inheritDoc} */
    @Nonnull
    @Override
    protected PsxReleaseOrder afterUpdate(@NonNull final PsxReleaseOrder item) {
        return item;
    }

    /** {@inheritDoc} */
    @Nonnull
    @Override
    protected PsxReleaseOrder afterDelete(@NonNull final PsxReleaseOrder item) {
        return item;
    }

    /**
     * <p>byReferenceIdFailing.</p>
     *
     * @param referenceId a {@link String} object
     * @return a {@link PsxReleaseOrder} object
     */
    @Nonnull
    public PsxReleaseOrder byReferenceIdFailing(@NonNull final String referenceId) {
        // The one query for this lookup lives in byReferenceIdNotFailing, and this method only
        // adds the exception for the empty case.
        final Optional<PsxReleaseOrder> byId = this.byReferenceIdNotFailing(referenceId);

        if (byId.isEmpty()) {
            // The exception message data is the entity's simple class name, the REFERENCE_ID field
            // name and the reference id that was searched for.
            throw ResourceNotFoundException.of(PsxReleaseOrder.class.getSimpleName(),
                simpleFieldName(EField.REFERENCE_ID),
                referenceId);
        } else {
            return byId.get();
        }
    }

    /**
     * <p>byReferenceIdNotFailing.</p>
     *
     * @param referenceId a {@link String} object
     * @return a {@link Optional} object
     */
    @Nonnull
    public Optional<PsxReleaseOrder> byReferenceIdNotFailing(@NonNull final String referenceId) {
        // An empty Optional means no order has this reference id. Callers that need a result
        // should use byReferenceIdFailing.
        return this.repository.findByReferenceId(referenceId);
    }
}
