/*
 * Spring service that handles LaborUnionContract entities through the shared handler base, with
 * update and delete hooks that return the item unchanged. It keeps its typed repository to offer
 * one extra query: the contracts whose bad-weather logging flag is set.
 */
package de.minerel.erp.service.service.handler;

import de.minerel.erp.service.model.jpa.employee.contract.LaborUnionContract;
import de.minerel.erp.service.repository.LaborUnionContractRepository;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LaborUnionContractHandler extends BaseHandler<LaborUnionContract> {

    private static final Logger WARN      = LogManager.getLogger(LaborUnionContractHandler.class);
    private final LaborUnionContractRepository repository;

    @Override
    protected Class<LaborUnionContract> clazz() {
        return LaborUnionContract.class;
    }

    @Autowired
    public LaborUnionContractHandler(
            final StandardPersistenceHelper standardPersistenceHelper,
            final LaborUnionContractRepository repository) {
        super(standardPersistenceHelper, repository);
        // Kept so the flag query below can be called on the typed repository.
        this.repository = repository;
    }

    @Nonnull
    @Override
    protected LaborUnionContract beforeUpdate(final @NonNull LaborUnionContract item) {
        return item;
    }
    
    @Nonnull
    @Override
    protected LaborUnionContract beforeDelete(final @NonNull LaborUnionContract item) {
        return item;
    }
    
    @Nonnull
    @Override
    protected LaborUnionContract afterUpdate(final @NonNull LaborUnionContract item) {
        return item;
    }
    
    @Nonnull
    @Override
    protected LaborUnionContract afterDelete(final @NonNull LaborUnionContract item) {
        return item;
    }

    public @Nonnull
    Iterable<LaborUnionContract> badWeatherContracts() {
        // Selects only contracts with the flag true, so those with the flag false are left out;
        // the repository's result is returned directly, without copying.
        return repository.findAllByFlagBadWeatherLogging(true);
    }
}
