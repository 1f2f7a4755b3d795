/*
 * Spring service for EntityNumber entities built on BaseHandler, with all four update and delete
 * hooks returning the item unchanged, plus a lookup by year.
 */
package de.minerel.erp.service.service.handler;

import de.minerel.erp.service.model.jpa.invoice.EntityNumber;
import de.minerel.erp.service.repository.EntityNumberRepository;

import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;
import lombok.extern.log4j.Log4j2;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Log4j2
public class EntityNumberHandler extends BaseHandler<EntityNumber> {

    private final EntityNumberRepository repository;

    @Autowired
    public EntityNumberHandler(
            final StandardPersistenceHelper standardPersistenceHelper,
            final EntityNumberRepository repository
    ) {
        super(standardPersistenceHelper, repository);
        this.repository = repository;
    }

    @Override
    protected Class<EntityNumber> clazz() {
        return EntityNumber.class;
    }

    @Nonnull
    @Override
    protected EntityNumber beforeUpdate(@NonNull final EntityNumber item) {
        return item;
    }

    @Nonnull
    @Override
    protected EntityNumber afterUpdate(@NonNull final EntityNumber item) {
        return item;
    }

    @Nonnull
    @Override
    protected EntityNumber beforeDelete(@NonNull final EntityNumber item) {
        return item;
    }

    @Nonnull
    @Override
    protected EntityNumber afterDelete(@NonNull final EntityNumber item) {
        return item;
    }

    @Nonnull
    public Optional<EntityNumber> byYearNotFailing(@NonNull final Integer year) {
        return this.repository.findByYear(year);
    }
}
