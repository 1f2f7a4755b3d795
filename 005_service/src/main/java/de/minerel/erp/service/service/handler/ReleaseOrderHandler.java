/*
 * Spring service that reads ReleaseOrder entities through ReleaseOrderRepository. The same
 * repository is given to BaseHandler and also kept here for the release-order queries. The update
 * and delete hooks hand the entity back unchanged. The list methods turn a page index and size
 * into a PageRequest and leave all filtering to the repository. Lookup by reference id comes in
 * two forms: one returns an Optional, and the other is built on it and throws when nothing is
 * found.
 */
package de.minerel.erp.service.service.handler;

import de.minerel.erp.service.model.exception.response.ResourceNotFoundException;
import de.minerel.erp.service.model.internal.fieldname.EField;
import de.minerel.erp.service.model.internal.fieldname.FieldNamesFactory;
import de.minerel.erp.service.model.jpa.measurement.PssReleaseOrder;
import de.minerel.erp.service.model.jpa.measurement.ReleaseOrder;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.user.User;
import de.minerel.erp.service.repository.ReleaseOrderRepository;

import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;

@Service
public class ReleaseOrderHandler extends BaseHandler<ReleaseOrder> {
    /**
     * The same instance passed to super, kept with its concrete type so the release-order query
     * methods can be called.
     */
    private final ReleaseOrderRepository releaseOrderRepository;

    @Autowired
    public ReleaseOrderHandler(final StandardPersistenceHelper standardPersistenceHelper, final ReleaseOrderRepository releaseOrderRepository) {
        super(standardPersistenceHelper, releaseOrderRepository);
        this.releaseOrderRepository = releaseOrderRepository;
    }

    @Override
    protected Class<ReleaseOrder> clazz() {
        return ReleaseOrder.class;
    }

    /**
     * All four before/after hooks return the item as received, so updates and deletes of release
     * orders get no extra step here.
     */
    @Override
    protected @Nonnull ReleaseOrder beforeUpdate(final @NonNull ReleaseOrder item) {
        return item;
    }

    @Override
    protected @Nonnull ReleaseOrder beforeDelete(final @NonNull ReleaseOrder item) {
        return item;
    }

    @Override
    protected @Nonnull ReleaseOrder afterUpdate(final @NonNull ReleaseOrder item) {
        return item;
    }

    @Override
    protected @Nonnull ReleaseOrder afterDelete(final @NonNull ReleaseOrder item) {
        return item;
    }

    /**
     * PageRequest.of takes a zero-based page index. For example, page 2 with size 20 covers rows
     * 40 to 59. A negative page or a size below 1 makes it throw IllegalArgumentException before
     * any query runs.
     */
    public @Nonnull Page<ReleaseOrder> list(
            final int page,
            final int size
    ) {
        return this.releaseOrderRepository.findAll(PageRequest.of(page, size));
    }

    /**
     * Narrowing by both quotation and user is done by the repository query. The repository expects
     * the page request as the first argument.
     */
    public @Nonnull Page<ReleaseOrder> listByQuotationAndSquad(
            final @NonNull Quotation quotation,
            final @NonNull User user,
            final int page,
            final int size
    ) {
        return this.releaseOrderRepository.listByQuotationAndSquad(PageRequest.of(page, size), quotation, user);
    }

    public @Nonnull Page<ReleaseOrder> listBySquad(
            final @NonNull User user,
            final int page,
            final int size
    ) {
        return this.releaseOrderRepository.listBySquad(PageRequest.of(page, size), user);
    }

    public @Nonnull Page<ReleaseOrder> listByQuotation(
            final @NonNull Quotation quotation,
            final int page,
            final int size
    ) {
        return this.releaseOrderRepository.listByQuotation(PageRequest.of(page, size), quotation);
    }

    /**
     * An empty Optional means no order carries this reference id, and the caller decides what to
     * do. Nothing is checked here, so a null id goes straight to the repository.
     */
    public @Nonnull Optional<ReleaseOrder> byReferenceIdNotFailing(
            final String pickingOrderReferenceId
    ) {
        return this.releaseOrderRepository.findByReferenceId(pickingOrderReferenceId);
    }

    /**
     * Builds on the Optional lookup and throws ResourceNotFoundException with the simple class
     * name, the reference-id field name and the id that was asked for.
     */
    public @Nonnull ReleaseOrder byReferenceIdFailing(
            final @Nonnull String pickingOrderReferenceId
    ) {
        final Optional<ReleaseOrder> byId = this.byReferenceIdNotFailing(pickingOrderReferenceId);
        if (byId.isEmpty()) {
            throw ResourceNotFoundException.of(ReleaseOrder.class.getSimpleName(), FieldNamesFactory.simpleFieldName(EField.REFERENCE_ID), pickingOrderReferenceId);
        }
        return byId.get();
    }

    /**
     * Filters only by the given PssReleaseOrder and returns every match without paging.
     */
    public @Nonnull Iterable<ReleaseOrder> allByPssReleaseOrderAndName(
            final @NonNull PssReleaseOrder pssReleaseOrder
    ) {
        return this.releaseOrderRepository.findAllByPssReleaseOrder(pssReleaseOrder);
    }

}
