/*
 * Spring Data repository for TaxKey rows selected by invoice type, two boolean flags and, in one
 * lookup, a VAT rate. findFirstByInvoiceTypeAndVat wraps the paged query findByInvoiceTypeAndVat
 * to return a single key. findAllByInvoiceTypeAndFlagsOrderById pages through the keys for one
 * type and flag pair.
 */
package de.minerel.erp.service.repository;

import de.minerel.erp.service.model.jpa.invoice.EInvoiceType;
import de.minerel.erp.service.model.jpa.invoice.TaxKey;

import java.math.BigDecimal;
import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * RepositoryClass: TaxKeyRepository
 */
public interface TaxKeyRepository extends JpaRepository<TaxKey, Long> {

    @Nonnull
    @Query(value = "select tk " +
            "from TaxKey tk " +
            "where tk.invoiceType = :invoiceType and tk.flagSubContractorAsExternalServiceAccounting = :flagSubContractorAsExternalServiceAccountingOrder and tk.flagCompanyGroup = :flagCompanyGroup " +
            "order by tk.id asc "
    )
    Page<TaxKey> findAllByInvoiceTypeAndFlagsOrderById(@NonNull final Pageable pageable,
                                                       @Param("invoiceType") @NonNull final EInvoiceType invoiceType,
                                                       @Param("flagSubContractorAsExternalServiceAccountingOrder") final boolean flagSubContractorAsExternalServiceAccounting,
                                                       @Param("flagCompanyGroup") final boolean flagCompanyGroup);

    @Nonnull
    default Optional<TaxKey> findFirstByInvoiceTypeAndVat(@NonNull final EInvoiceType invoiceType,
                                                          @NonNull final BigDecimal vat,
                                                          final boolean flagSubContractorAsExternalServiceAccounting,
                                                          final boolean flagCompanyGroup) {
        // A page of size 1 sorted by id descending picks the matching key with the highest id, so
        // if ids 3 and 7 match, 7 is returned.
        final Page<TaxKey> page = findByInvoiceTypeAndVat(invoiceType, vat, flagSubContractorAsExternalServiceAccounting, flagCompanyGroup, PageRequest.of(0, 1, Sort.by(Sort.Direction.DESC, new String[]{"id"})));
        // When no key matches, the page is empty and the method returns an empty Optional.
        if (page.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(page.getContent().get(0));
    }

    /**
     * All four conditions must hold; the query sets no order, so row order comes from the
     * Pageable, which the default method above sets to id descending.
     */
    @Query(value = "select t from TaxKey t where t.invoiceType = :invoiceType AND  t.vat = :vat AND  t.flagSubContractorAsExternalServiceAccounting = :flagSubContractorAsExternalServiceAccounting AND  t.flagCompanyGroup = :flagCompanyGroup ")
    @Nonnull
    Page<TaxKey> findByInvoiceTypeAndVat(@Param("invoiceType") @NonNull final EInvoiceType invoiceType,
                                         @Param("vat") @NonNull final BigDecimal vat,
                                         @Param("flagSubContractorAsExternalServiceAccounting") final boolean flagSubContractorAsExternalServiceAccounting,
                                         @Param("flagCompanyGroup") final boolean flagCompanyGroup,
                                         @NonNull final Pageable pageable);
}
