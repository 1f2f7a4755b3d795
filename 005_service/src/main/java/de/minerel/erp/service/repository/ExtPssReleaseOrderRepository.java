/*
 * Gives ExtPssReleaseOrder entities, keyed by Long ids, only the inherited Spring Data JPA
 * operations.
 */
package de.minerel.erp.service.repository;

import de.minerel.erp.service.model.jpa.measurement.ExtPssReleaseOrder;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ExtPssReleaseOrderRepository extends JpaRepository<ExtPssReleaseOrder, Long> {

}
