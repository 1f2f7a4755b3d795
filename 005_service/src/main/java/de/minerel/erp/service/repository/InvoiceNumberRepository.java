package de.minerel.erp.service.repository;

import de.minerel.erp.service.model.jpa.invoice.EInvoiceNumberGroup;
import de.minerel.erp.service.model.jpa.invoice.InvoiceNumber;

import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Invoice number records, one lookup per number group and year; the query returns an empty
 * optional when no record exists yet for that pair.
 */
public interface InvoiceNumberRepository extends JpaRepository<InvoiceNumber, Long> {
    /**
     * @param invoiceNumberGroup the invoice number group
     * @param invoiceYear        the invoice year
     * @return an optional invoice number
     */
    @Nonnull
    Optional<InvoiceNumber> findByInvoiceNumberGroupAndInvoiceYear(@NonNull final EInvoiceNumberGroup invoiceNumberGroup,
                                                                   @NonNull final Integer invoiceYear);
}
