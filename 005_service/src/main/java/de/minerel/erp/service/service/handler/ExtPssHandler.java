/*
 * Spring service for read-only lookups of ExtPssReleaseOrder by id; it does not extend BaseHandler
 * and offers an Optional lookup plus a throwing variant built on it.
 */
package de.minerel.erp.service.service.handler;

import de.minerel.erp.service.model.exception.response.ResourceNotFoundException;
import de.minerel.erp.service.model.internal.fieldname.EField;
import de.minerel.erp.service.model.internal.fieldname.FieldNamesFactory;
import de.minerel.erp.service.model.jpa.measurement.ExtPssReleaseOrder;
import de.minerel.erp.service.repository.ExtPssReleaseOrderRepository;

import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ExtPssHandler {

    private final ExtPssReleaseOrderRepository repository;

    @Autowired
    public ExtPssHandler(final ExtPssReleaseOrderRepository repository) {
        this.repository = repository;
    }

    @Nonnull
    public ExtPssReleaseOrder byIdFailing(@NonNull final Long id) {
        // Delegates to the Optional lookup and turns an empty result into a
        // ResourceNotFoundException naming the simple class name, the ID field name and the id as
        // text, so id 7 is reported as 7.
        final Optional<ExtPssReleaseOrder> byId = byIdNotFailing(id);
        if (byId.isEmpty()) {
            throw ResourceNotFoundException.of(ExtPssReleaseOrder.class.getSimpleName(), FieldNamesFactory.simpleFieldName(EField.ID), Long.toString(id));
        }
        return byId.get();
    }

    @Nonnull
    public Optional<ExtPssReleaseOrder> byIdNotFailing(@NonNull final Long id) {
        return this.repository.findById(id);
    }
}
