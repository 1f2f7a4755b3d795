/*
 * Creates, updates, reads, pages and deletes tax keys. A handler does lookups and persistence, a
 * mapper converts between requests, entities and responses, and an invoice handler guards
 * deletion. Both write paths first check the TAX_KEY__WRITE privilege and resolve the invoice
 * type. They then reject a clash with another key of the same VAT, invoice type and flags, and
 * finally share mergeAndPersist. Creation starts from a fresh entity from the entity factory. The
 * id variant loads the stored entity before validating, so an unknown id stops the call before any
 * duplicate lookup.
 */
package de.minerel.erp.service.service.route.impl;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;

import de.minerel.erp.common.request.taxkey.TaxKeyUpdateRequest;
import de.minerel.erp.common.response.taxkey.TaxKeyCommon;
import de.minerel.erp.common.response.taxkey.TaxKeyPageCommon;
import de.minerel.erp.service.model.exception.request.DeleteRejectException;
import de.minerel.erp.service.model.exception.request.UpdateRejectException;
import de.minerel.erp.service.model.internal.fieldname.EField;
import de.minerel.erp.service.model.internal.fieldname.FieldNamesFactory;
import de.minerel.erp.service.model.internal.message.EMessageKey;
import de.minerel.erp.service.model.internal.message.Message;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceType;
import de.minerel.erp.service.model.jpa.invoice.TaxKey;
import de.minerel.erp.service.model.jpa.user.EPrivilege;
import de.minerel.erp.service.service.handler.EntityFactory;
import de.minerel.erp.service.service.handler.InvoiceHandler;
import de.minerel.erp.service.service.handler.TaxKeyHandler;
import de.minerel.erp.service.service.mapper.TaxKeyMapper;
import de.minerel.erp.service.service.route.TaxKeyRoute;
import de.minerel.erp.service.service.security.UserService;
import de.minerel.erp.service.service.service.MessageService;

import java.math.BigDecimal;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class TaxKeyRouteImpl implements TaxKeyRoute {

    private final EntityFactory   entityFactory;
    private final TaxKeyMapper    mapper;
    private final TaxKeyHandler   handler;
    private final InvoiceHandler  invoiceHandler;
    private final MessageService  messageService;
    private final UserService     userService;

    @Override
    @Nonnull
    @Transactional(readOnly = true)
    public TaxKeyCommon byId(final long id) {

        // The handler's byIdFailing result is mapped directly with no null check here, so an
        // unknown id is left to that handler.
        return this.mapper.map(this.handler.byIdFailing(id));
    }

    @Override
    @Nonnull
    @Transactional(readOnly = true)
    public TaxKeyPageCommon page(final int page,
            final int size,
            @NonNull final String invoiceTypeCandidate,
            final boolean flagSubContractorAsExternalServiceAccounting,
            final boolean flagCompanyGroup) {

        // An invoice type that does not resolve yields an empty Optional, and the unfiltered page
        // query below is used instead, so both flags are then ignored.
        final Optional<EInvoiceType> invoiceTypeOpt = EInvoiceType.lookup(invoiceTypeCandidate);

        if (invoiceTypeOpt.isPresent()) {
            final EInvoiceType invoiceType = invoiceTypeOpt.get();
            return this.mapper.map(this.handler.page(page,
                    size,
                    invoiceType,
                    flagSubContractorAsExternalServiceAccounting,
                    flagCompanyGroup));
        }

        return this.mapper.map(this.handler.page(page, size));
    }

    @Override
    @Nonnull
    public TaxKeyCommon update(@NonNull final TaxKeyUpdateRequest updateRequest) {

        // Runs before the request is read, so a caller without the privilege gets no type lookup
        // or duplicate query.
        this.userService.checkPrivilege(EPrivilege.TAX_KEY__WRITE);

        final String        invoiceType        = updateRequest.getInvoiceType();
        final BigDecimal    vat                = updateRequest.getVat();
        // Uses the failing lookup, whereas page accepts an unresolved type through the
        // Optional-returning lookup.
        final EInvoiceType  eInvoiceType       = EInvoiceType.lookupFailing(invoiceType);
        // A missing flag counts as false, so an omitted flag and an explicit false hit the same
        // existing key in the duplicate check.
        final boolean       flagSubContractor  = MoreObjects.firstNonNull(updateRequest.getFlagSubContractorAsExternalServiceAccounting(), false);
        final boolean       flagCompanyGroup   = MoreObjects.firstNonNull(updateRequest.getFlagCompanyGroup(), false);

        // With a null id nothing can count as the same key, so any existing key with this VAT,
        // invoice type and flags rejects the creation.
        this.validateDuplicate(null,
                vat,
                eInvoiceType,
                flagSubContractor,
                flagCompanyGroup);

        final TaxKey taxKey = this.entityFactory.taxKey();

        return this.mergeAndPersist(updateRequest,
                taxKey);
    }

    /**
     * Asks the handler for a key matching invoice type, VAT and both flags and throws
     * UpdateRejectException when one exists that is not the key being saved. For example, updating
     * key 7 to values key 7 already holds passes, while the same values held by key 3 are
     * rejected.
     */
    private void validateDuplicate(@Nullable final Long idToUpdate,
            @NonNull final BigDecimal vat,
            @NonNull final EInvoiceType eInvoiceType,
            final boolean flagSubContractorAsExternalServiceAccounting,
            final boolean flagCompanyGroup) {

        // duplicate only given, when vat as well as invoiceType already exists

        final Optional<TaxKey> taxKeyCandidate = this.handler.byInvoiceTypeAndVAT(eInvoiceType,
                vat,
                flagSubContractorAsExternalServiceAccounting,
                flagCompanyGroup);

        if (taxKeyCandidate.isPresent()) {
            final TaxKey        taxKey  = taxKeyCandidate.get();
            final Long          taxKeyExisting  = taxKey.getId();
            final boolean       flagSubContractorAsExternalServiceAccountingExisting = MoreObjects.firstNonNull(taxKey.getFlagSubContractorAsExternalServiceAccounting(), false);

            // Needs a non-null id equal to the found key's id and equal subcontractor flags, with
            // a null stored flag read as false; the company group flag only narrows the lookup
            // above.
            final boolean same = null != idToUpdate && Objects.equals(idToUpdate, taxKeyExisting) && flagSubContractorAsExternalServiceAccountingExisting == flagSubContractorAsExternalServiceAccounting;

            if (!same) {
                // The display name from the message service is used in the reported value and in
                // both messages.
                final String invoiceTypeName = this.messageService.get(eInvoiceType);

                // Reports the rejected value as display name and VAT joined by a slash; for
                // example, a VAT of 19.00 becomes the display name followed by "/19.00".
                final String value = String.format("%s/%s",
                        invoiceTypeName,
                        vat);

                throw new UpdateRejectException(FieldNamesFactory.simpleFieldName(EField.TAX_KEY__VAT_INVOICE_TYPE),
                        value,
                        String.format("The Tax Key with VAT: %s and InvoiceType: %s already exists",
                                vat,
                                invoiceTypeName),
                        Message.of(EMessageKey.DUPLICATE_TAX_KEY__VAT_INVOICE_TYPE,
                                ImmutableList.of(vat,
                                        invoiceTypeName)));
            }
        }
    }

    @Override
    @Nonnull
    public TaxKeyCommon update(final long id,
            @NonNull final TaxKeyUpdateRequest updateRequest) {

        this.userService.checkPrivilege(EPrivilege.TAX_KEY__WRITE);

        // Loaded before validation so that an unknown id fails first; the id passed on lets the
        // key keep its own VAT and type unchanged.
        final TaxKey taxKey = this.handler.byIdFailing(id);

        final String        invoiceType        = updateRequest.getInvoiceType();
        final BigDecimal    vat                = updateRequest.getVat();
        final EInvoiceType  eInvoiceType       = EInvoiceType.lookupFailing(invoiceType);
        final boolean       flagSubContractor  = MoreObjects.firstNonNull(updateRequest.getFlagSubContractorAsExternalServiceAccounting(), false);
        final boolean       flagCompanyGroup   = MoreObjects.firstNonNull(updateRequest.getFlagCompanyGroup(), false);

        this.validateDuplicate(id,
                vat,
                eInvoiceType,
                flagSubContractor,
                flagCompanyGroup);

        return this.mergeAndPersist(updateRequest,
                taxKey);
    }

    @Override
    @Nonnull
    public TaxKeyCommon deleteById(final long id) {

        this.userService.checkPrivilege(EPrivilege.TAX_KEY__WRITE);

        final TaxKey taxKey = this.handler.byIdFailing(id);

        // Any invoice referring to this key blocks the deletion; with 3 such invoices the message
        // reads "used in: 3 Invoices".
        final int amount = this.invoiceHandler.count(taxKey);

        if (amount > 0) {
            throw new DeleteRejectException(FieldNamesFactory.cascadedFieldName(FieldNamesFactory.simpleFieldName(EField.INVOICE),
                    FieldNamesFactory.simpleFieldName(EField.TAX_KEY)),
                    id,
                    String.format("Tax Key cannot be Deleted, its used in: %s Invoices",
                            amount),
                    Message.of(EMessageKey.TAX_KEY__DELETION_ERROR__USED_IN_INVOICES,
                            ImmutableList.of(amount)));
        }

        this.handler.realDelete(taxKey);

        // Maps the in-memory entity after the delete, so the caller receives the removed key's
        // data.
        return this.mapper.map(taxKey);
    }

    @Nonnull
    private TaxKeyCommon mergeAndPersist(@NonNull final TaxKeyUpdateRequest updateRequest,
            @NonNull final TaxKey taxKey) {

        // Resolved here from the request itself, so callers pass only the request and the target
        // entity.
        final EInvoiceType invoiceType = EInvoiceType.lookupFailing(updateRequest.getInvoiceType());

        // The mapper copies the request fields and the resolved type into the given entity; the
        // handler's update result is what gets mapped back.
        final TaxKey taxKeyMerged = this.mapper.merge(updateRequest,
                invoiceType,
                taxKey);

        final TaxKey taxKeyUpdated = this.handler.update(taxKeyMerged);

        return this.mapper.map(taxKeyUpdated);
    }
}
