/*
 * Manages TaxKey entities through BaseHandler with hooks that return each entity unchanged, and
 * adds lookups by invoice type and two boolean flags. page returns a paged listing for that
 * combination, byInvoiceTypeAndVAT narrows it further by VAT rate to one optional key, and
 * realDelete removes a key through the repository.
 */
package de.minerel.erp.service.service.handler;

import de.minerel.erp.service.model.jpa.invoice.EInvoiceType;
import de.minerel.erp.service.model.jpa.invoice.TaxKey;
import de.minerel.erp.service.repository.TaxKeyRepository;

import java.math.BigDecimal;
import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;

@Service
public class TaxKeyHandler extends BaseHandler<TaxKey> {

    private static final Logger log = LogManager.getLogger(TaxKeyHandler.class);

    private final TaxKeyRepository repository;

    @Autowired
    public TaxKeyHandler(final StandardPersistenceHelper standardPersistenceHelper, final TaxKeyRepository repository) {
        super(standardPersistenceHelper, repository);
        this.repository = repository;
    }

    @Override
    protected Class<TaxKey> clazz() {
        return TaxKey.class;
    }

    @Nonnull
    @Override
    protected TaxKey beforeUpdate(@NonNull final TaxKey item) {
        return item;
    }

    @Override
    @Nonnull
    protected TaxKey beforeDelete(@NonNull final TaxKey item) {
        return item;
    }

    @Override
    @Nonnull
    protected TaxKey afterUpdate(@NonNull final TaxKey item) {
        return item;
    }

    @Override
    @Nonnull
    protected TaxKey afterDelete(@NonNull final TaxKey item) {
        return item;
    }


    // query only
    @Nonnull
    public Page<TaxKey> page(
        final int page,
        final int size,
        @NonNull final EInvoiceType invoiceType,
        final boolean flagSubContractorAsExternalServiceAccounting,
        final boolean flagCompanyGroup
    ) {
        // No Sort is set on the request, so the row order comes from the repository query itself.
        final PageRequest pageRequest = PageRequest.of(page, size);

        return this.repository.findAllByInvoiceTypeAndFlagsOrderById(
            pageRequest,
            invoiceType,
            flagSubContractorAsExternalServiceAccounting,
            flagCompanyGroup
        );
    }

    @Nonnull
    public Optional<TaxKey> byInvoiceTypeAndVAT(
        @NonNull final EInvoiceType supposedInvoiceType,
        final BigDecimal vat,
        final boolean flagSubContractorAsExternalServiceAccounting,
        final boolean flagCompanyGroup
    ) {
        // Unlike the invoice type, vat carries no null check here; the Optional is empty when the
        // repository finds no match.
        return this.repository.findFirstByInvoiceTypeAndVat(supposedInvoiceType, vat,
            flagSubContractorAsExternalServiceAccounting, flagCompanyGroup);
    }

    public void realDelete(@NonNull final TaxKey taxKey) {
        // Calls the repository's delete directly; this method invokes none of this class's hooks.
        this.repository.delete(taxKey);
    }

}
