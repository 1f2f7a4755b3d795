package de.minerel.erp.service.repository;

import de.minerel.erp.service.model.jpa.employee.contract.LaborUnionContract;

import javax.annotation.Nonnull;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

/**
 * The labor union contract repository
 */
public interface LaborUnionContractRepository extends JpaRepository<LaborUnionContract, Long>, JpaSpecificationExecutor<LaborUnionContract> {

    /**
     * @param flagBadWeatherLogging flag if bad weather should be logged or not
     * @return iterable of matching labor union contracts
     */
    @Nonnull
    Iterable<LaborUnionContract> findAllByFlagBadWeatherLogging(final boolean flagBadWeatherLogging);
}
