/*
 * Spring service that handles LaborUnionWageGroup entities by delegating to the shared handler
 * base, which is given the standard persistence helper and the wage-group repository at
 * construction. Each of the four update and delete hooks returns the item unchanged, so wage
 * groups get no extra handling around those operations. Unlike the rate handler, it does not pass
 * the owning contract to the persistence helper when a wage group is updated.
 */
package de.minerel.erp.service.service.handler;

import de.minerel.erp.service.model.jpa.employee.contract.LaborUnionWageGroup;
import de.minerel.erp.service.repository.LaborUnionWageGroupRepository;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LaborUnionWageGroupHandler extends BaseHandler<LaborUnionWageGroup> {

    private static final Logger WARN      = LogManager.getLogger(LaborUnionWageGroupHandler.class);

    private final LaborUnionWageGroupRepository repository;

    @Override
    protected Class<LaborUnionWageGroup> clazz() {
        return LaborUnionWageGroup.class;
    }

    @Autowired
    public LaborUnionWageGroupHandler(
            final StandardPersistenceHelper standardPersistenceHelper,
            final LaborUnionWageGroupRepository repository) {
        super(standardPersistenceHelper, repository);
        this.repository = repository;
    }

    @Nonnull
    @Override
    protected LaborUnionWageGroup beforeUpdate(final @NonNull LaborUnionWageGroup item) {
        // Pass-through: the wage group goes on to the update exactly as given.
        return item;
    }
    
    @Nonnull
    @Override
    protected LaborUnionWageGroup beforeDelete(final @NonNull LaborUnionWageGroup item) {
        return item;
    }
    
    @Nonnull
    @Override
    protected LaborUnionWageGroup afterUpdate(final @NonNull LaborUnionWageGroup item) {
        return item;
    }
    
    @Nonnull
    @Override
    protected LaborUnionWageGroup afterDelete(final @NonNull LaborUnionWageGroup item) {
        return item;
    }
}
