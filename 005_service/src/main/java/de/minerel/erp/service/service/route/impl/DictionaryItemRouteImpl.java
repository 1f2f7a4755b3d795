/*
 * Serves dictionary item requests. It turns entity class keys into EEntityClass values and rejects
 * unknown keys through Validator. It delegates loading, paging and saving to DictionaryItemHandler
 * and maps entities to responses through DictionaryItemMapper, passing fn so each item can carry a
 * payroll item type name. create and update follow one path: resolve the class, check the trimmed
 * name length against a per-class limit, merge the request into an entity, save it, then map the
 * saved result. It also listens for attendance changes and adds a construction site item when no
 * item of that class matches the site name.
 */
package de.minerel.erp.service.service.route.impl;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;

import de.minerel.erp.common.request.generic.DictionaryItemUpdateRequest;
import de.minerel.erp.common.response.generic.DictionaryItemCommon;
import de.minerel.erp.common.response.generic.DictionaryItemPageCommon;
import de.minerel.erp.common.response.generic.DictionarySubItemListCommon;
import de.minerel.erp.service.model.exception.request.UpdateRejectException;
import de.minerel.erp.service.model.internal.eventbus.AttendanceChangeMessage;
import de.minerel.erp.service.model.internal.fieldname.EField;
import de.minerel.erp.service.model.internal.fieldname.FieldNamesFactory;
import de.minerel.erp.service.model.internal.message.EMessageKey;
import de.minerel.erp.service.model.internal.message.Message;
import de.minerel.erp.service.model.jpa.employee.attendance.Attendance;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollItemType;
import de.minerel.erp.service.model.jpa.generic.DictionaryItem;
import de.minerel.erp.service.model.jpa.history.type.EEntityClass;
import de.minerel.erp.service.service.handler.DictionaryItemHandler;
import de.minerel.erp.service.service.handler.EntityFactory;
import de.minerel.erp.service.service.handler.PayrollItemTypeHandler;
import de.minerel.erp.service.service.mapper.DictionaryItemMapper;
import de.minerel.erp.service.service.route.DictionaryItemRoute;
import de.minerel.erp.service.service.validator.Validator;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.ApplicationListener;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class DictionaryItemRouteImpl implements DictionaryItemRoute, ApplicationListener<AttendanceChangeMessage> {
    private static final Logger log = LogManager.getLogger(DictionaryItemRouteImpl.class);
    /**
     * Per-class upper bound on the trimmed name length. Classes missing from this map fall back to
     * 250 in validateLength, so AUTHORITY_TO_SIGN names are capped at 25 characters and every
     * other class at 250.
     */
    private static final Map<EEntityClass, Integer> MAX_SIZE = ImmutableMap.of(EEntityClass.AUTHORITY_TO_SIGN, 25);

    private final EntityFactory entityFactory;
    private final DictionaryItemHandler handler;
    private final DictionaryItemMapper mapper;
    private final PayrollItemTypeHandler payrollItemTypeHandler;


    @Override
    @Nonnull
    public DictionaryItemPageCommon page(final int page, final int size, @NonNull final String filterText, final boolean includeHidden) {
        // The paged handler result is mapped with fn as the name resolver, so each item's subtype
        // name is looked up during mapping; page, size and filter handling stay with the handler.
        return this.mapper.map(this.handler.page(page, size, filterText, includeHidden), this::fn);
    }

    @Override
    @Nonnull
    public DictionaryItemCommon byId(final long id) {
        // Uses the same fn resolver as the paged calls, so a single item and a page entry for the
        // same id map alike.
        return this.mapper.map(this.handler.byIdFailing(id), this::fn);
    }

    @Override
    @Transactional(readOnly = true)
    @Nonnull
    public DictionaryItemPageCommon pageForEntity(@NonNull final String entityClazzCandidate, final int page, final int size,
            @NonNull final String filterText, final boolean includeHidden) {
        final Optional<EEntityClass> eEntityClassCandidate = EEntityClass.lookup(entityClazzCandidate);
        // An unknown key is rejected before any query runs. The exception carries the field name,
        // the rejected text and EEntityClass::allowedKeys.
        if (eEntityClassCandidate.isEmpty()) {
            throw Validator.throwEnumException(FieldNamesFactory.simpleFieldName(EField.ENTITY_CLASS), entityClazzCandidate, EEntityClass.class, EEntityClass::allowedKeys);
        }
        final EEntityClass eEntityClass = eEntityClassCandidate.get();
        return this.mapper.map(this.handler.pageForEntity(eEntityClass, page, size, filterText, includeHidden), this::fn);
    }

    @Override
    @Transactional(readOnly = true)
    @Nonnull
    public DictionaryItemPageCommon pageForEntity(@NonNull final String entityClazzCandidate, final long entityId,
            final int page, final int size, @NonNull final String filterText, final boolean includeHidden) {
        final Optional<EEntityClass> eEntityClassCandidate = EEntityClass.lookup(entityClazzCandidate);
        if (eEntityClassCandidate.isEmpty()) {
            // Same key check as the unscoped overload; only the handler call differs, because it
            // narrows the page to the one entityId.
            throw Validator.throwEnumException(FieldNamesFactory.simpleFieldName(EField.ENTITY_CLASS), entityClazzCandidate, EEntityClass.class, EEntityClass::allowedKeys);
        }
        final EEntityClass eEntityClass = eEntityClassCandidate.get();
        return this.mapper.map(
                this.handler.pageForEntity(eEntityClass, entityId, page, size, filterText, includeHidden),
                this::fn
        );
    }

    @Override
    @Nonnull
    public DictionaryItemCommon create(@Nonnull final DictionaryItemUpdateRequest updateRequest) {
        // create starts from a new entity from the factory instead of a stored one; the rest of
        // the steps match update.
        final DictionaryItem dictionaryItem = this.entityFactory.dictionaryItem();
        final EEntityClass entityClass = entityClazz(updateRequest);
        // The length check runs before merge and save, so an over-long name rejects the request
        // before any entity is changed. For example, a 30-character AUTHORITY_TO_SIGN name gives
        // 30 > 25 and throws.
        this.validateLength(updateRequest, entityClass);
        final DictionaryItem dictionaryItemMerged = this.mapper.merge(dictionaryItem, entityClass, updateRequest);
        final DictionaryItem dictionaryItemUpdated = this.handler.update(dictionaryItemMerged);
        return this.mapper.map(dictionaryItemUpdated, this::fn);
    }

    @Override
    @Nonnull
    public DictionaryItemCommon update(final long id, @Nonnull final DictionaryItemUpdateRequest updateRequest) {
        // The stored item is loaded first, and the entity class resolved from the request is then
        // merged into it, so an update can carry a different class than the one stored.
        final DictionaryItem dictionaryItem = this.handler.byIdFailing(id);
        final EEntityClass entityClass = entityClazz(updateRequest);
        this.validateLength(updateRequest, entityClass);
        final DictionaryItem dictionaryItemMerged = this.mapper.merge(dictionaryItem, entityClass, updateRequest);
        final DictionaryItem dictionaryItemUpdated = this.handler.update(dictionaryItemMerged);
        return this.mapper.map(dictionaryItemUpdated, this::fn);
    }

    @Override
    @Nonnull
    public DictionarySubItemListCommon listSubType(@NonNull final String entityClazzCandidate) {
        // An unknown key, or any class other than PAYROLL_ITEM_TYPE, yields an empty list instead
        // of the validation error that pageForEntity throws.
        final ImmutableList.Builder<Pair<Long, String>> subtypesList = ImmutableList.builder();
        final java.util.Optional<EEntityClass> entityClassOptional = EEntityClass.lookup(entityClazzCandidate);
        if (entityClassOptional.isPresent()) {
            final EEntityClass entityClass = entityClassOptional.get();
            //noinspection SwitchStatementWithTooFewBranches
            switch (entityClass) {
                case PAYROLL_ITEM_TYPE:
                    // Pageable.unpaged() fetches every payroll item type in one call, and each
                    // becomes an id/name pair.
                    this.payrollItemTypeHandler.page(Pageable.unpaged()).forEach(item -> subtypesList.add(Pair.of(item.getId(), item.getName())));
                    break;
                default:
                    break;
            }
        }

        final ImmutableList<Pair<Long, String>> subTypes = subtypesList.build();
        return this.mapper.map(subTypes);
    }

    @Nonnull
    private static EEntityClass entityClazz(@NonNull final DictionaryItemUpdateRequest updateRequest) {
        // Shared by create and update; it resolves the class key from the request body and throws
        // the same enum exception as the paging methods.
        final String entityClazzCandidate = updateRequest.getEntityClass();
        final java.util.Optional<EEntityClass> lookup = EEntityClass.lookup(entityClazzCandidate);
        if (lookup.isEmpty()) {
            throw Validator.throwEnumException(FieldNamesFactory.simpleFieldName(EField.ENTITY_CLASS), entityClazzCandidate, EEntityClass.class, EEntityClass::allowedKeys);
        }
        return lookup.get();
    }

    @Override
    public void onApplicationEvent(@NonNull final AttendanceChangeMessage changeMessage) {
        final Attendance attendance = changeMessage.getEntity();
        final String constructionSite = attendance.getConstructionSite();
        // A null or blank site name adds nothing.
        if (StringUtils.isNotBlank(constructionSite)) {
            // The trimmed name is used both for the lookup and for the stored item, so surrounding
            // spaces never lead to a second entry for the same site.
            final String constructionSiteCleaned = StringUtils.trimToEmpty(constructionSite);
            final Iterable<DictionaryItem> dictionaryItemCandidate =
                    this.handler.byNameIgnoreCaseNotFailing(EEntityClass.CONSTRUCTION_SITE, constructionSiteCleaned);
            // An item is only created when the lookup returns nothing. The new item gets the
            // CONSTRUCTION_SITE class and an empty description.
            if (Iterables.isEmpty(dictionaryItemCandidate)) {
                final DictionaryItem dictionaryItem = this.entityFactory.dictionaryItem();
                dictionaryItem.setEntityClass(EEntityClass.CONSTRUCTION_SITE);
                dictionaryItem.setName(constructionSiteCleaned);
                dictionaryItem.setDescription("");
                this.handler.update(dictionaryItem);
            }
        }
    }

    private void validateLength(@NonNull final DictionaryItemUpdateRequest updateRequest, @NonNull final EEntityClass entityClass) {
        // A null name trims to "" and measures 0, so it always passes here. For example,
        // CONSTRUCTION_SITE has no entry in MAX_SIZE, so its limit is 250.
        final Integer maxLength = MAX_SIZE.getOrDefault(entityClass, 250);
        final String name = StringUtils.trimToEmpty(updateRequest.getName());
        if (StringUtils.length(name) > maxLength) {
            // The rejection carries both a formatted text and a message key with the arguments
            // [maxLength, actual length], e.g. [25, 30].
            throw new UpdateRejectException(FieldNamesFactory.simpleFieldName(EField.DICTIONARY__NAME), name,
                    String.format("Dictionary Name can only have: %s chars, you entered: %s chars", maxLength, StringUtils.length(name)),
                    Message.of(EMessageKey.DICTIONARY_ITEM_NAME__TOO_LONG_FOR_ENTITY, ImmutableList.of(maxLength, StringUtils.length(name)))
            );
        }
    }

    /**
     * Name resolver handed to the mapper. It returns the payroll item type's name only when the
     * class is PAYROLL_ITEM_TYPE, the id is non-null and the type is found; any other case gives
     * "".
     */
    public String fn(final EEntityClass entityClass, final Long id) {
        if ((null != id) && Objects.equals(entityClass, EEntityClass.PAYROLL_ITEM_TYPE)) {
            return this.payrollItemTypeHandler.byIdNotFailing(id)
                                              .map(PayrollItemType::getName)
                                              .orElse("");
        }
        return "";
    }
}
