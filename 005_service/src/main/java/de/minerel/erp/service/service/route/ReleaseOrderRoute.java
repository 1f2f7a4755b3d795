/*
 * Declares release order access: a page filtered by nullable quotation and squad ids, a lookup by
 * reference uuid, and create and update from a ReleaseOrderSyncRequest. update identifies the
 * order by its String reference id, not by a numeric id. All results use the V1 response types.
 */
package de.minerel.erp.service.service.route;

import de.minerel.erp.common.request.releaseorder.ReleaseOrderSyncRequest;
import de.minerel.erp.common.response.measurement.ReleaseOrderCommonV1;
import de.minerel.erp.common.response.measurement.ReleaseOrdersCommonV1;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;

public interface ReleaseOrderRoute {

    @Nonnull
    ReleaseOrdersCommonV1 listByQuotationAndSquad(
            @Nullable final Long quotationId,
            @Nullable final Long squadId,
            final int page,
            final int limit
    );

    @Nonnull
    ReleaseOrderCommonV1 byReferenceId(@NonNull final String uuid);

    @Nonnull
    ReleaseOrderCommonV1 create(@NonNull final ReleaseOrderSyncRequest request);

    @Nonnull
    ReleaseOrderCommonV1 update(@NonNull final String refId, @NonNull final ReleaseOrderSyncRequest request);

}
