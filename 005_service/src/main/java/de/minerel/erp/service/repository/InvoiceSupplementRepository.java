package de.minerel.erp.service.repository;

import de.minerel.erp.service.model.jpa.invoice.InvoiceSupplement;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Repository for invoice supplements
 */
public interface InvoiceSupplementRepository extends JpaRepository<InvoiceSupplement, Long> {

}
