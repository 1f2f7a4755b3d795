/*
 * Gives InvoiceAttachment entities, keyed by Long ids, only the inherited Spring Data JPA
 * operations.
 */
package de.minerel.erp.service.repository;

import de.minerel.erp.service.model.jpa.invoice.InvoiceAttachment;

import org.springframework.data.jpa.repository.JpaRepository;

public interface InvoiceAttachmentRepository extends JpaRepository<InvoiceAttachment, Long> {

}
