/*
 * Converts sub-project entities to response objects, writes update requests onto entities, and
 * turns search buckets into search result items. Page mapping hands the per-item conversion and a
 * page constructor to BaseMapper. Every search item call reads the company name and the number
 * prefix from configuration and passes them to the message lookup that labels the matched field.
 */
package de.minerel.erp.service.service.mapper;

import de.lanneria.common.response.PageCommon;
import de.minerel.erp.common.request.project.SubProjectUpdateRequest;
import de.minerel.erp.common.response.project.SubProjectCommon;
import de.minerel.erp.common.response.project.SubProjectPageCommon;
import de.minerel.erp.common.response.search.HighlightCommon;
import de.minerel.erp.common.response.search.SubProjectSearchItem;
import de.minerel.erp.service.configuration.CompanyConfig;
import de.minerel.erp.service.model.internal.search.Highlight;
import de.minerel.erp.service.model.internal.search.SubProjectSearchItemBucket;
import de.minerel.erp.service.model.jpa.project.SubProject;
import de.minerel.erp.service.model.jpa.quotation.QEntity;
import de.minerel.erp.service.model.search.IndexField;
import de.minerel.erp.service.model.search.SubProjectIndexEntry;
import de.minerel.erp.service.service.service.ConfigService;
import de.minerel.erp.service.service.service.MessageService;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Page;
import org.springframework.stereotype.Service;

@Service
public class SubProjectMapper
{

	private final ConfigService configService;
	private final HighlightMapper highlightMapper;
	private final MessageService messageService;
	private final CompanyConfig companyConfig;

	@Nonnull
	public SubProjectCommon map(@NonNull final SubProject entity)
	{
		final SubProjectCommon common = new SubProjectCommon();
		BaseMapper.map(entity, common);
		common.setId(entity.getId());
		common.setName(entity.getName());

		// The linked entity is optional, and without it qentityId is simply never set on the
		// response.
		final QEntity qEntity = entity.getQEntity();

		if (null != qEntity)
		{
			common.setQentityId(qEntity.getId());
		}

		return common;
	}

	@Nonnull
	public SubProjectPageCommon map(@NonNull final Page<SubProject> page)
	{
		// The lambda's arguments arrive as totalElements then totalPages, but SubProjectPageCommon
		// takes totalPages first, which is why they are swapped in the call. Keep both orders in
		// step if either signature changes.
		return BaseMapper.map(page, this::map,
				(pageNumber, pageSize, totalElements, totalPages, items) -> new SubProjectPageCommon(pageNumber, pageSize, totalPages, totalElements, items));
	}

	@Nonnull
	public SubProject merge(@NonNull final SubProject subProject, @NonNull final QEntity qEntity, @NonNull final SubProjectUpdateRequest request)
	{
		subProject.setQEntity(qEntity);
		// The name is trimmed and null becomes empty, so " Hall B " is stored as "Hall B". The
		// caller's entity is changed and returned.
		subProject.setName(StringUtils.trimToEmpty(request.getName()));

		return subProject;
	}


	@Nonnull
	public PageCommon<SubProjectSearchItem> mapToSearchItem(final Page<SubProjectSearchItemBucket> bucketPage)
	{
		// Delegates the same way as the entity page mapping, with the same totals reordering. Each
		// bucket goes through the single-bucket overload below.
		return BaseMapper.map(
				bucketPage,
				this::mapToSearchItem,
				(pageNumber, pageSize, totalElements, totalPages, items) -> new PageCommon(pageNumber, pageSize, totalPages, totalElements, items)
		);
	}

	@Nonnull
	public SubProjectSearchItem mapToSearchItem(@NonNull final SubProjectSearchItemBucket bucket)
	{
		final SubProjectIndexEntry indexEntry = bucket.getSubProjectIndexEntry();

		final String details = bucket.getDetails();

		final Highlight rootHighlight = bucket.getRootHighlight();
		final Highlight detailHighlight = bucket.getDetailHighlight();

		final String companyName = companyConfig.getCompanyName();
		final String stageOrEntityNumberPrefix = configService.getStageOrEntityNumberPrefix();

		// The detail highlight must be present, because its field gives both the message label and
		// the raw field name in the result.
		final IndexField field = detailHighlight.getField();
		// The company name and the number prefix are passed as message arguments, so a label text
		// may include either.
		final String fieldName = messageService.get(field, new Object[]{companyName, stageOrEntityNumberPrefix});

		final Iterable<HighlightCommon> rootHighlightCommon = highlightMapper.map(rootHighlight);
		final Iterable<HighlightCommon> detailHighlightCommon = highlightMapper.map(detailHighlight);

		final String entityNumber = StringUtils.trimToEmpty(indexEntry.getEntityNumber());
		final String stageNumber = StringUtils.trimToEmpty(indexEntry.getPrimaryStageNumber());

		final String name = indexEntry.getName();
		// Joins the name with the trimmed entity number: "Hall B" and "Q-17" give "Hall B (Q-17)",
		// and with no entity number the text is "Hall B ()".
		final String text = String.format("%s (%s)", name, entityNumber);

		return SubProjectSearchItem.of(
				indexEntry.getId(),
				text,
				rootHighlightCommon,
				details,
				field.fieldName(),
				fieldName,
				detailHighlightCommon,
				entityNumber,
				stageNumber
		);
	}

	public SubProjectMapper(final ConfigService configService, final HighlightMapper highlightMapper, final MessageService messageService, final CompanyConfig companyConfig)
	{
		this.configService = configService;
		this.highlightMapper = highlightMapper;
		this.messageService = messageService;
		this.companyConfig = companyConfig;
	}
}
