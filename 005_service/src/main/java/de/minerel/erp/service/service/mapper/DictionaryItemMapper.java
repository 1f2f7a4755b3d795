/*
 * Converts dictionary items between their JPA entity and response shapes, and applies update
 * requests to entities. The single-item map fills a DictionaryItemCommon and resolves a display
 * name for the referenced entity through a lookup function the caller passes in. The page map runs
 * that single-item map on each element and sorts the results by name. merge copies request values
 * onto an existing entity, and the pair-list map wraps id/label pairs as sub-items together with
 * their count.
 */
package de.minerel.erp.service.service.mapper;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;

import de.minerel.erp.common.request.generic.DictionaryItemUpdateRequest;
import de.minerel.erp.common.response.generic.DictionaryItemCommon;
import de.minerel.erp.common.response.generic.DictionaryItemPageCommon;
import de.minerel.erp.common.response.generic.DictionarySubItemCommon;
import de.minerel.erp.common.response.generic.DictionarySubItemListCommon;
import de.minerel.erp.service.model.jpa.generic.DictionaryItem;
import de.minerel.erp.service.model.jpa.history.type.EEntityClass;

import java.util.List;
import java.util.function.BiFunction;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.data.domain.Page;
import org.springframework.stereotype.Service;

@Service
public class DictionaryItemMapper {

    @Nonnull
    public DictionaryItemCommon map(@NonNull final DictionaryItem item,
                                    @NonNull final BiFunction<EEntityClass, Long, String> fn) {

        DictionaryItemCommon common = new DictionaryItemCommon();

        // Common base fields are copied first, and the setters below then fill the
        // dictionary-specific fields.
        BaseMapper.map(item, common);

        common.setId(item.getId());

        final Long entityId = item.getEntityId();
        // A null entity class falls back to NONE, so neither the lookup function nor the
        // entityClass string ever sees null; the entity id is passed through as is and may be
        // null.
        final EEntityClass safeEntityClazz = MoreObjects.firstNonNull(item.getEntityClass(), EEntityClass.NONE);
        final String entityClazzName = safeEntityClazz.name();
        final String entityName = fn.apply(safeEntityClazz, entityId);

        common.setEntityId(entityId);
        common.setEntityClass(entityClazzName);
        common.setEntityName(entityName);
        common.setName(item.getName());
        common.setDescription(item.getDescription());
        common.setSequentialNumber(item.getSequentialNumber());
        common.setFlagHidden(item.getFlagHidden());

        return common;
    }

    @Nonnull
    public DictionaryItemPageCommon map(@NonNull final Page<DictionaryItem> page,
                                        @NonNull final BiFunction<EEntityClass, Long, String> fn) {

        // Each page element goes through the single-item map with the same lookup; the comparator
        // orders items by name, and StringUtils.compare treats a null name as smaller than any
        // text.
        return BaseMapper.map(
                page,
                item -> map(item, fn),
                (pageNumber, pageSize, totalElements, totalPages, items) ->
                        new DictionaryItemPageCommon(pageNumber, pageSize, totalPages, totalElements, items),
                (l, r) -> StringUtils.compare(l.getName(), r.getName()));
    }

    @Nonnull
    public DictionaryItem merge(@NonNull final DictionaryItem dictionaryItem,
                                @NonNull final EEntityClass entityClass,
                                @NonNull final DictionaryItemUpdateRequest updateRequest) {

        //noinspection UnnecessaryLocalVariable
        final DictionaryItem m = dictionaryItem;

        m.setEntityId(updateRequest.getEntityId());
        m.setEntityClass(entityClass);
        // trimToEmpty stores an empty string for a null name and strips surrounding blanks, so "
        // Steel " becomes "Steel"; the description is treated the same way.
        m.setName(StringUtils.trimToEmpty(updateRequest.getName()));
        m.setDescription(StringUtils.trimToEmpty(updateRequest.getDescription()));
        m.setSequentialNumber(updateRequest.getSequentialNumber());
        m.setFlagHidden(updateRequest.getFlagHidden());

        return m;
    }

    @Nonnull
    public DictionarySubItemListCommon map(@NonNull final List<Pair<Long, String>> values) {

        final ImmutableList<DictionarySubItemCommon> subItemCommons = values.stream()
                .map(item -> DictionarySubItemCommon.of(item.getLeft(), item.getRight()))
                .collect(ImmutableList.toImmutableList());

        // The count is the size of the built list, with one sub-item per input pair in input
        // order; an empty input gives count 0 and an empty list.
        return new DictionarySubItemListCommon(subItemCommons.size(), subItemCommons);
    }
}
