/*
 * Declares the basic payroll item type operations: a page by page number and limit, a lookup by
 * id, and create and update from one PayrollItemTypeUpdateRequest type, where update also takes
 * the id.
 */
package de.minerel.erp.service.service.route;

import de.minerel.erp.common.request.generic.PayrollItemTypeUpdateRequest;
import de.minerel.erp.common.response.generic.PayrollItemTypeCommon;
import de.minerel.erp.common.response.generic.PayrollItemTypePageCommon;

import javax.annotation.Nonnull;

import lombok.NonNull;

public interface PayrollItemTypeRoute {

    @Nonnull
    PayrollItemTypePageCommon page(final int page, final int limit);

    @Nonnull
    PayrollItemTypeCommon byId(final long id);

    @Nonnull
    PayrollItemTypeCommon create(@NonNull final PayrollItemTypeUpdateRequest request);

    @Nonnull
    PayrollItemTypeCommon update(final long id, @NonNull final PayrollItemTypeUpdateRequest request);

}
