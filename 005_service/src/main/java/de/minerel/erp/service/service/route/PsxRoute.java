/*
 * Declares reads of entries, construction sites, release orders, order values and work spaces,
 * plus createAllByStageId, which returns a save-all response for a stage. entries takes a nullable
 * id named EntityId and a blackListFilter String. The reference lookups take a String, and
 * orderValues takes a boxed Long.
 */
package de.minerel.erp.service.service.route;

import de.minerel.erp.common.response.psx.PsxConstructionSiteCommon;
import de.minerel.erp.common.response.psx.PsxEntryListCommon;
import de.minerel.erp.common.response.psx.PsxOrderValueListCommon;
import de.minerel.erp.common.response.psx.PsxReleaseOrderCommon;
import de.minerel.erp.common.response.psx.PsxSaveAllResponse;
import de.minerel.erp.common.response.psx.PsxWorkSpaceListCommon;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;

public interface PsxRoute {

    @Nonnull
    PsxEntryListCommon entries(@Nullable final Long EntityId, @NonNull final String blackListFilter);

    @Nonnull
    PsxConstructionSiteCommon constructionSiteByReferenceId(@NonNull final String reference);

    @Nonnull
    PsxReleaseOrderCommon releaseOrderByReferenceId(@NonNull final String reference);

    @Nonnull
    PsxOrderValueListCommon orderValues(@NonNull final Long releaseOrderId);

    @Nonnull
    PsxWorkSpaceListCommon psxWorkSpaces();

    @Nonnull
    PsxSaveAllResponse createAllByStageId(final Long stageId);

}
