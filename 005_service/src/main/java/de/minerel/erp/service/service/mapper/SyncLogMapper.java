/*
 * Maps sync log entities to response objects, either one at a time or as a page that also carries
 * the paging numbers from the Spring Data page.
 */
package de.minerel.erp.service.service.mapper;

import com.google.common.collect.ImmutableList;

import de.lanneria.common.helper.IterableHelper;
import de.minerel.erp.common.response.synclog.SyncLogCommon;
import de.minerel.erp.common.response.synclog.SyncLogPageCommon;
import de.minerel.erp.service.model.jpa.sync.SyncLog;

import java.util.List;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
public class SyncLogMapper
{
	@Nonnull
	public SyncLogPageCommon map(@NonNull final Page<SyncLog> syncLogs)
	{
		// Each log is mapped and copied into an immutable list in page order.
		final List<SyncLogCommon> commons = ImmutableList.copyOf(IterableHelper.stream(syncLogs)
		                                                                        .map(this::map)
		                                                                        .iterator());
		// The page number and size come from the request's Pageable, while the totals come from
		// the page itself. As in Spring Data, the page number counts from zero.
		final Pageable pageable = syncLogs.getPageable();
		final int page = pageable.getPageNumber();
		final int size = pageable.getPageSize();
		final int totalPages = syncLogs.getTotalPages();
		final long totalElements = syncLogs.getTotalElements();
		return new SyncLogPageCommon(page, size, totalPages, totalElements, commons);
	}

	@Nonnull
	public SyncLogCommon map(@NonNull final SyncLog syncLog)
	{
		final SyncLogCommon common = new SyncLogCommon();
		common.setId(syncLog.getId());
		// Origin and reference type are sent as enum names, so both must be non-null.
		common.setOrigin(syncLog.getOrigin()
		                        .name());
		common.setReferenceType(syncLog.getReferenceType()
		                               .name());
		common.setReferenceId(syncLog.getReferenceId());
		common.setMessage(syncLog.getMessage());
		return common;
	}

}
