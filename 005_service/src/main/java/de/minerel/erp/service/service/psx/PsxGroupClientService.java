/*
 * Fetches the PSX group tied to a stage reference id. It asks for JSON, fails unless the status is
 * 200, and binds the body to ExtGroupCommon.
 */
package de.minerel.erp.service.service.psx;

import de.minerel.erp.service.model.external.psx.ExtGroupCommon;

import io.restassured.http.ContentType;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PsxGroupClientService extends PsxBaseClientService implements PsxPaths {

    @Autowired
    public PsxGroupClientService(final PsxClientService clientService) {
        super(clientService);
    }

    public @Nonnull ExtGroupCommon groupByStageReferenceId(@NonNull final String stageReferenceId) {
        // The stage reference id is substituted into the path, so "17" yields
        // /api/v1/psx/groups/stage_reference_id=17/.
        final ExtGroupCommon groupCommon = authContext().authorizedRequest()
                .accept(ContentType.JSON)
                .log().all()
                .expect().statusCode(200).log().all()
                .when().get(GROUPS__BY_STAGE_REFERENCE_ID, stageReferenceId)
                .as(ExtGroupCommon.class);

        return groupCommon;
    }
}
