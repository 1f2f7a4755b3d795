/*
 * Reads construction sites from the PSX API. One method lists them, filtered by text, stages,
 * users and configured states, and the other fetches a single site by reference id. Both build the
 * request from the auth context, log request and response in full, require HTTP 200 and bind the
 * JSON body to the external model type.
 */
package de.minerel.erp.service.service.psx;

import de.minerel.erp.service.configuration.PsxConfig;
import de.minerel.erp.service.model.external.psx.ExtPsxConstructionSiteCommon;
import de.minerel.erp.service.model.external.psx.ExtPsxConstructionSitePageCommon;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PsxConstructionSiteClientService extends PsxBaseClientService implements PsxPaths {

    @Autowired
    public PsxConstructionSiteClientService(final PsxClientService clientService) {
        super(clientService);
    }

    /**
     * Asks for page 0 with size 1000 and makes no follow-up request, so no site beyond that first
     * page is fetched here. A status other than 200 makes REST Assured fail the call instead of
     * returning a page.
     */
    public @Nonnull ExtPsxConstructionSitePageCommon constructionSites(
            @NonNull final String filterText,
            @NonNull final Iterable<String> filterStageReferenceIds,
            @NonNull final Iterable<String> filterUserReferenceIds) {
        final PsxConfig                 config                                    = this.clientService.getConfig();
        // The state filter comes from configuration, not from the caller. States ["A", "B"] are
        // sent as filter_construction_site_state=A,B.
        final Iterable<String>          measurementConstructionSiteStates         = config.getMeasurementConstructionSiteStates();
        final ExtPsxConstructionSitePageCommon constructionSitePage = authContext().authorizedRequest()
                .queryParam("page", 0)
                .queryParam("size", 1000)
                .queryParam("filter_text", filterText)
                .queryParam("filter_stage_reference_ids", REF_ID_JOINER.join(filterStageReferenceIds))
                .queryParam("filter_user_reference_ids", REF_ID_JOINER.join(filterUserReferenceIds))
                .queryParam("filter_construction_site_state", REF_ID_JOINER.join(measurementConstructionSiteStates))
                .log().all()
                .expect().statusCode(200).log().all()
                .when().get(CONSTRUCTION_SITE__LIST)
                .as(ExtPsxConstructionSitePageCommon.class);

        return constructionSitePage;
    }

    public @Nonnull ExtPsxConstructionSiteCommon constructionSite(
            @NonNull final String psxConstructionSiteReferenceId) {
        // The reference id fills the {referenceId} placeholder, so id 42 requests
        // /api/v1/psx/constructionsites/42/.
        final ExtPsxConstructionSiteCommon psxConstructionSiteCommon = authContext().authorizedRequest()
                .log().all()
                .expect().statusCode(200).log().all()
                .when().get(CONSTRUCTION_SITE__BY_REFERENCE_ID, psxConstructionSiteReferenceId)
                .as(ExtPsxConstructionSiteCommon.class)
                ;
        return psxConstructionSiteCommon;
    }
}
