/*
 * Paged response of sync log entries. It forwards paging values and items to PageCommon.
 */
package de.minerel.erp.common.response.synclog;

import de.lanneria.common.response.PageCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema(allOf = PageCommon.class, description = "Paged List of Sync Log Entries")
public class SyncLogPageCommon extends PageCommon<SyncLogCommon> {

    private SyncLogPageCommon() {
        super();
    }

    /**
     * No checks here; the arguments go to PageCommon as given.
     */
    public SyncLogPageCommon(final int page, final int size, final int totalPages, final long totalElements,
            final List<SyncLogCommon> items) {
        super(page, size, totalPages, totalElements, items);
    }

}
