/*
 * Lists sync log entries page by page, either all of them or only those for one reference type and
 * reference id. In both cases SyncLogService does the query and SyncLogMapper converts the page
 * into the common response.
 */
package de.minerel.erp.service.service.route.impl;

import de.minerel.erp.common.response.synclog.SyncLogPageCommon;
import de.minerel.erp.service.model.jpa.queue.EReferenceType;
import de.minerel.erp.service.service.handler.SyncLogService;
import de.minerel.erp.service.service.mapper.SyncLogMapper;
import de.minerel.erp.service.service.route.SyncLogRoute;

import javax.annotation.Nonnull;

import lombok.AllArgsConstructor;
import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class SyncLogRouteImpl implements SyncLogRoute
{

    private static final Logger log = LogManager.getLogger(SyncLogRouteImpl.class);

    private final SyncLogService service;
    private final SyncLogMapper  mapper;

    @Nonnull
    @Override
    public SyncLogPageCommon list(final int page,
                                  final int size)
    {
        return this.mapper.map(this.service.list(page, size));
    }

    @Nonnull
    @Override
    public SyncLogPageCommon list(final int page,
                                  final int size,
                                  @NonNull final String referenceTypeCandidate,
                                  @NonNull final Long referenceId)
    {
        // The reference type arrives as free text, and UNKNOWN is passed as the fallback, so the
        // lookup can return UNKNOWN instead of a matching type; the service is then queried with
        // that value.
        final EReferenceType referenceType = EReferenceType.lookup(referenceTypeCandidate, EReferenceType.UNKNOWN);

        // Page and size go to the service unchanged.
        return this.mapper.map(this.service.list(page, size, referenceType, referenceId));
    }
}
