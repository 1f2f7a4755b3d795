/*
 * Spring service that handles persistence of InvoiceNumber entities through the shared handler
 * base, which is given the standard persistence helper and the repository at construction. The
 * four update and delete hooks return the item unchanged. The one added query looks up the entry
 * for a number group and a year, and does not throw when none exists.
 */
package de.minerel.erp.service.service.handler;

import de.minerel.erp.service.model.jpa.invoice.EInvoiceNumberGroup;
import de.minerel.erp.service.model.jpa.invoice.InvoiceNumber;
import de.minerel.erp.service.repository.InvoiceNumberRepository;

import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class InvoiceNumberHandler extends BaseHandler<InvoiceNumber> {

    private static final Logger WARN      = LogManager.getLogger(InvoiceNumberHandler.class);
    private final InvoiceNumberRepository repository;

    @Override
    protected Class<InvoiceNumber> clazz() {
        return InvoiceNumber.class;
    }

    @Autowired
    public InvoiceNumberHandler(
            final StandardPersistenceHelper standardPersistenceHelper,
            final InvoiceNumberRepository repository) {
        super(standardPersistenceHelper, repository);
        // Kept so the group-and-year finder can be called on the typed InvoiceNumberRepository.
        this.repository = repository;
    }

    @Nonnull
    @Override
    protected InvoiceNumber beforeUpdate(final @NonNull InvoiceNumber item) {
        return item;
    }
    
    @Nonnull
    @Override
    protected InvoiceNumber afterUpdate(final @NonNull InvoiceNumber item) {
        return item;
    }
    
    @Nonnull
    @Override
    protected InvoiceNumber beforeDelete(final @NonNull InvoiceNumber item) {
        return item;
    }
    
    @Nonnull
    @Override
    protected InvoiceNumber afterDelete(final @NonNull InvoiceNumber item) {
        return item;
    }
    
    public @Nonnull
    Optional<InvoiceNumber> byTypeAndYearNotFailing(
            final @NonNull EInvoiceNumberGroup invoiceNumberGroup,
            final @NonNull Integer year) {
        // Returns an empty Optional when no entry matches, and the caller decides how to react;
        // Lombok's null checks reject a null group or year with a NullPointerException before the
        // repository is reached.
        return repository.findByInvoiceNumberGroupAndInvoiceYear(invoiceNumberGroup, year);
    }
    
    
}
