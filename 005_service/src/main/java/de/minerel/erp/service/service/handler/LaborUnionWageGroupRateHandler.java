/*
 * Spring service that handles LaborUnionWageGroupRate entities through the shared handler base.
 * Its one non-trivial hook runs before an update. It hands the rate's wage group, and then that
 * group's contract, to the persistence helper's updated call, so each update of a rate also
 * reaches the helper for both owners. The delete hooks and the after-update hook return the item
 * unchanged.
 */
package de.minerel.erp.service.service.handler;

import de.minerel.erp.service.model.jpa.employee.contract.LaborUnionContract;
import de.minerel.erp.service.model.jpa.employee.contract.LaborUnionWageGroup;
import de.minerel.erp.service.model.jpa.employee.contract.LaborUnionWageGroupRate;
import de.minerel.erp.service.repository.LaborUnionWageGroupRateRepository;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LaborUnionWageGroupRateHandler extends BaseHandler<LaborUnionWageGroupRate> {

    private static final Logger WARN      = LogManager.getLogger(LaborUnionWageGroupRateHandler.class);

    @Override
    protected Class<LaborUnionWageGroupRate> clazz() {
        return LaborUnionWageGroupRate.class;
    }

    @Autowired
    public LaborUnionWageGroupRateHandler(
            final StandardPersistenceHelper standardPersistenceHelper,
            final LaborUnionWageGroupRateRepository repository) {
        super(standardPersistenceHelper, repository);
    }

    @Nonnull
    @Override
    protected LaborUnionWageGroupRate beforeUpdate(final @NonNull LaborUnionWageGroupRate item) {
        LaborUnionWageGroup laborUnionWageGroup = item.getLaborUnionWageGroup();
        // Precondition: the rate must have a wage group, or this line throws NullPointerException;
        // a wage group without a contract passes null to the second updated call.
        LaborUnionContract laborUnionContract = laborUnionWageGroup.getLaborUnionContract();
        // The order runs from the group to the contract, and both calls finish before the rate
        // itself is returned for the update.
        persistenceHelper.updated(laborUnionWageGroup);
        persistenceHelper.updated(laborUnionContract);
        return item;
    }
    
    @Nonnull
    @Override
    protected LaborUnionWageGroupRate beforeDelete(final @NonNull LaborUnionWageGroupRate item) {
        return item;
    }
    
    @Nonnull
    @Override
    protected LaborUnionWageGroupRate afterUpdate(final @NonNull LaborUnionWageGroupRate item) {
        return item;
    }
    
    @Nonnull
    @Override
    protected LaborUnionWageGroupRate afterDelete(final @NonNull LaborUnionWageGroupRate item) {
        return item;
    }
}
