package de.minerel.erp.service.repository;

import de.minerel.erp.service.model.jpa.employee.contract.LaborUnionWageGroupRate;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

/**
 * A repository for labor union wage group rates
 */
public interface LaborUnionWageGroupRateRepository extends JpaRepository<LaborUnionWageGroupRate, Long>, JpaSpecificationExecutor<LaborUnionWageGroupRate> {

}
