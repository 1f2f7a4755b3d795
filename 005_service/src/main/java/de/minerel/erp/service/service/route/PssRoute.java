/*
 * Declares release order access: a filtered page per quotation and lookups by id or reference
 * uuid. It also declares three handlers for a created, updated or deleted release order id, each
 * of which reports only a boolean.
 */
package de.minerel.erp.service.service.route;

import de.minerel.erp.common.response.pss.PssReleaseOrderCommon;
import de.minerel.erp.common.response.pss.PssReleaseOrdersCommon;

import javax.annotation.Nonnull;

import lombok.NonNull;

public interface PssRoute {

    @Nonnull
    PssReleaseOrdersCommon pssReleaseOrders(
            @NonNull final Long quotationId,
            @NonNull final String filter,
            final int page,
            final int limit
    );

    @Nonnull
    PssReleaseOrderCommon byId(@NonNull final Long releaseOrderId);

    @Nonnull
    PssReleaseOrderCommon byReferenceId(@NonNull final String uuid);

    boolean handleCreated(@NonNull final Long releaseOrderId);

    boolean handleUpdated(@NonNull final Long releaseOrderId);

    boolean handleDeleted(@NonNull final Long releaseOrderId);

}
