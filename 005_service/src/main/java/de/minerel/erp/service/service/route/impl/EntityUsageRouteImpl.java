/*
 * Serves read requests for entity usage records: each method fetches entities through
 * EntityUsageHandler and hands them to EntityUsageMapper, which turns them into the common
 * response types. The class-filtered page first resolves the class name to an EEntityClass and
 * limits the query to the user that UserService reports as authenticated.
 */
package de.minerel.erp.service.service.route.impl;

import de.minerel.erp.common.response.entityusage.EntityUsageCommon;
import de.minerel.erp.common.response.entityusage.EntityUsagePageCommon;
import de.minerel.erp.service.model.internal.fieldname.EField;
import de.minerel.erp.service.model.internal.fieldname.FieldNamesFactory;
import de.minerel.erp.service.model.jpa.history.type.EEntityClass;
import de.minerel.erp.service.service.handler.EntityUsageHandler;
import de.minerel.erp.service.service.mapper.EntityUsageMapper;
import de.minerel.erp.service.service.route.EntityUsageRoute;
import de.minerel.erp.service.service.security.UserService;
import de.minerel.erp.service.service.validator.Validator;

import javax.annotation.Nonnull;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class EntityUsageRouteImpl implements EntityUsageRoute {

    private final UserService       userService;
    private final EntityUsageMapper mapper;
    private final EntityUsageHandler handler;

    /**
     * Looks the record up by the given id through the handler and maps it, with both steps inside
     * one read-only transaction.
     */
    @Nonnull
    @Override
    @Transactional(readOnly = true)
    public EntityUsageCommon byId(final long userId) {
        var user = handler.byIdFailing(userId);
        return this.mapper.map(user);
    }

    @Nonnull
    @Override
    @Transactional(readOnly = true)
    public EntityUsagePageCommon page(final int page, final int size) {
        // Sorts by id descending, so page 0 with size 20 returns the 20 records with the highest
        // ids.
        var pageRequest = PageRequest.of(page, size, Sort.by(Sort.Direction.DESC, "id"));
        var usagePage = handler.page(pageRequest);
        return this.mapper.map(usagePage);
    }

    @Nonnull
    @Override
    public EntityUsagePageCommon page(@NonNull final String entityClazzCandidate, final int page, final int size) {
        var entityClass = EEntityClass.lookup(entityClazzCandidate);
        // An unknown class name is rejected before any query runs, and the error names the entity
        // class field, the rejected text and the keys EEntityClass allows.
        if (entityClass.isEmpty()) {
            throw Validator.throwEnumException(
                FieldNamesFactory.simpleFieldName(EField.ENTITY_CLASS),
                entityClazzCandidate,
                EEntityClass.class,
                EEntityClass::allowedKeys
            );
        }
        // Results are limited to the current user, so two users asking for the same class can get
        // different pages.
        var user = userService.authenticatedUser();
        var entityUsagePage = handler.pageByUserAndEntityClass(user, entityClass.get(), page, size);
        return this.mapper.map(entityUsagePage);
    }
}
