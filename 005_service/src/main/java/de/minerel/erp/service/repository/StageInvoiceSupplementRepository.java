/*
 * Spring Data repository for StageInvoiceSupplement rows with Long ids, offering CRUD plus
 * filtering through Specification criteria.
 */
package de.minerel.erp.service.repository;

import de.minerel.erp.service.model.jpa.quotation.StageInvoiceSupplement;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface StageInvoiceSupplementRepository extends JpaRepository<StageInvoiceSupplement, Long>, JpaSpecificationExecutor<StageInvoiceSupplement> {
}
