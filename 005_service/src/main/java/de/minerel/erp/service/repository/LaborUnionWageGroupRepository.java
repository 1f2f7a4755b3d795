package de.minerel.erp.service.repository;

import de.minerel.erp.service.model.jpa.employee.contract.LaborUnionWageGroup;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

/**
 * A repository for labor union wage groups
 */
public interface LaborUnionWageGroupRepository extends JpaRepository<LaborUnionWageGroup, Long>, JpaSpecificationExecutor<LaborUnionWageGroup> {

}
