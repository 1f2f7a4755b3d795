/*
 * Spring service that ties StageInvoiceSupplement entities to BaseHandler with the given
 * repository. It keeps no repository reference and adds no queries, so all persistence for
 * supplements goes through what the base class offers.
 */
package de.minerel.erp.service.service.handler;

import de.minerel.erp.service.model.jpa.quotation.StageInvoiceSupplement;
import de.minerel.erp.service.repository.StageInvoiceSupplementRepository;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class StageInvoiceSupplementHandler extends BaseHandler<StageInvoiceSupplement> {

    private static final Logger log = LogManager.getLogger(StageInvoiceSupplementHandler.class);

    @Autowired
    public StageInvoiceSupplementHandler(final StandardPersistenceHelper standardPersistenceHelper, final StageInvoiceSupplementRepository repository) {
        super(standardPersistenceHelper, repository);
    }

    @Override
    protected Class<StageInvoiceSupplement> clazz() {
        return StageInvoiceSupplement.class;
    }

    /**
     * All four hooks return the item untouched, so updates and deletes of supplements run with no
     * supplement-specific step before or after.
     */
    @Override
    protected @Nonnull StageInvoiceSupplement beforeUpdate(final @NonNull StageInvoiceSupplement item) {
        return item;
    }

    @Override
    protected @Nonnull StageInvoiceSupplement beforeDelete(final @NonNull StageInvoiceSupplement item) {
        return item;
    }

    @Override
    protected @Nonnull StageInvoiceSupplement afterUpdate(final @NonNull StageInvoiceSupplement item) {
        return item;
    }

    @Override
    protected @Nonnull StageInvoiceSupplement afterDelete(final @NonNull StageInvoiceSupplement item) {
        return item;
    }
}
