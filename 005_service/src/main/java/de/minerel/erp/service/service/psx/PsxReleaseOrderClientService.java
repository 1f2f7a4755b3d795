/*
 * Reads release orders and related stage data from the PSX API. The list call filters by text,
 * stage ids, user ids and the release order states from configuration. The other calls fetch one
 * order by reference id, or the order numbers and budgets of one stage. Every call builds its
 * request from the auth context, logs it fully, requires status 200 and binds the JSON body to the
 * matching external type.
 */
package de.minerel.erp.service.service.psx;

import de.minerel.erp.service.configuration.PsxConfig;
import de.minerel.erp.service.model.external.psx.ExtPsxOrderNumberPageCommon;
import de.minerel.erp.service.model.external.psx.ExtPsxReleaseOrderBudgetListCommon;
import de.minerel.erp.service.model.external.psx.ExtPsxReleaseOrderCommon;
import de.minerel.erp.service.model.external.psx.ExtPsxReleaseOrderPageCommon;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PsxReleaseOrderClientService extends PsxBaseClientService implements PsxPaths {

    @Autowired
    public PsxReleaseOrderClientService(final PsxClientService clientService) {
        super(clientService);
    }

    /**
     * Sends a single request for page 0 with size 1000. Nothing pages further, so only what the
     * server returns in that one page reaches the caller.
     */
    public @Nonnull ExtPsxReleaseOrderPageCommon releaseOrders(
            @NonNull final String filterText,
            @NonNull final Iterable<String> filterStageReferenceIds,
            @NonNull final Iterable<String> filterUserReferenceIds
    ) {
        final PsxConfig config = this.clientService.getConfig();
        // Configured states are comma-joined like the id lists, so an empty configuration sends an
        // empty filter_release_order_state value.
        final Iterable<String> measurementReleaseOrderStates = config.getMeasurementReleaseOrderStates();
        final ExtPsxReleaseOrderPageCommon releaseOrderPage = authContext().authorizedRequest()
                .queryParam("page", 0)
                .queryParam("size", 1000)
                .queryParam("filter_text", filterText)
                .queryParam("filter_stage_reference_ids", REF_ID_JOINER.join(filterStageReferenceIds))
                .queryParam("filter_user_reference_ids", REF_ID_JOINER.join(filterUserReferenceIds))
                .queryParam("filter_release_order_state", REF_ID_JOINER.join(measurementReleaseOrderStates))
                .log().all()
                .expect().statusCode(200).log().all()
                .when().get(RELEASE_ORDER__LIST)
                .as(ExtPsxReleaseOrderPageCommon.class);

        return releaseOrderPage;
    }

    public @Nonnull ExtPsxReleaseOrderCommon releaseOrder(
            @NonNull final String psxReleaseOrderReferenceId) {
        // The reference id replaces {referenceId}, so "R1" requests /api/v1/psx/releaseorders/R1/.
        final ExtPsxReleaseOrderCommon psxReleaseOrderCommon = authContext().authorizedRequest()
                .log().all()
                .expect().statusCode(200).log().all()
                .when().get(RELEASE_ORDER__BY_REFERENCE_ID, psxReleaseOrderReferenceId)
                .as(ExtPsxReleaseOrderCommon.class);

        return psxReleaseOrderCommon;
    }

    public @Nonnull ExtPsxOrderNumberPageCommon orderNumbers(final long stageId) {
        // The numeric stage id fills the stageReferenceId placeholder as text, so 42 requests
        // /api/v1/psx/releaseorders/stage_reference_id=42/_order_numbers/.
        return authContext().authorizedRequest()
                .log().all()
                .expect().statusCode(200).log().all()
                .when().get(RELEASE_ORDER__ORDER_NUMBERS__BY_STAGE_REFERENCE_ID, stageId)
                .as(ExtPsxOrderNumberPageCommon.class);
    }

    public @Nonnull ExtPsxReleaseOrderBudgetListCommon budgets(final long stageId) {
        // Uses the same path scheme as orderNumbers but ends in _budgets/, so stage 42 gives
        // /api/v1/psx/releaseorders/stage_reference_id=42/_budgets/.
        return authContext().authorizedRequest()
                .log().all()
                .expect().statusCode(200).log().all()
                .when().get(RELEASE_ORDER__BUDGETS__BY_STAGE_REFERENCE_ID, stageId)
                .as(ExtPsxReleaseOrderBudgetListCommon.class);
    }
}
