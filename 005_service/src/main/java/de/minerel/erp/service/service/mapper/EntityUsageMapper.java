/*
 * Converts entity-usage records, and pages of them, into response objects; it flattens the user
 * reference to its id and replaces null enums with fallback names.
 */
package de.minerel.erp.service.service.mapper;

import com.google.common.base.MoreObjects;

import de.minerel.erp.common.response.entityusage.EntityUsageCommon;
import de.minerel.erp.common.response.entityusage.EntityUsagePageCommon;
import de.minerel.erp.service.model.jpa.history.type.EEntityClass;
import de.minerel.erp.service.model.jpa.navigation.EEntityUsageType;
import de.minerel.erp.service.model.jpa.navigation.EntityUsage;
import de.minerel.erp.service.model.jpa.user.User;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.springframework.data.domain.Page;
import org.springframework.stereotype.Service;

@Service
public class EntityUsageMapper {

	@Nonnull
	public EntityUsageCommon map(@NonNull final EntityUsage item) {

		final EntityUsageCommon common = new EntityUsageCommon();

		// Base fields are copied before the usage-specific ones.
		BaseMapper.map(item, common);

		common.setId(item.getId());

		common.setEntityId(item.getEntityId());

		final User user = item.getUser();
		// Without a user, userId stays unset on the response.
		if (null != user) {
			common.setUserId(user.getId());
		}

		// A null entity class or usage type falls back to NONE or UNKNOWN, so the response always
		// carries an enum name.
		final EEntityClass entityClass = MoreObjects.firstNonNull(item.getEntityClass(), EEntityClass.NONE);
		common.setEntityClass(entityClass.name());

		final EEntityUsageType entityUsageType = MoreObjects.firstNonNull(item.getEntityUsageType(), EEntityUsageType.UNKNOWN);
		common.setEntityUsageType(entityUsageType.name());

		return common;
	}

	@Nonnull
	public EntityUsagePageCommon map(@NonNull final Page<EntityUsage> page) {

		// this::map resolves to the single-record overload and is applied to each page element.
		return BaseMapper.map(page, this::map,
				(pageNumber, pageSize, totalElements, totalPages, items) ->
						new EntityUsagePageCommon(pageNumber, pageSize, totalPages, totalElements, items));
	}
}
