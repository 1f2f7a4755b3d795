/*
 * Posts a save-all update request to the PSX API and returns the parsed response. Any status other
 * than 200 makes the call fail through REST Assured's expectation.
 */
package de.minerel.erp.service.service.psx;

import de.minerel.erp.service.model.external.psx.ExtPsxSaveAllUpdateRequest;
import de.minerel.erp.service.model.external.psx.ExtPsxSaveAllUpdateResponse;

import io.restassured.http.ContentType;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PsxSaveAllClientService extends PsxBaseClientService implements PsxPaths {

    @Autowired
    public PsxSaveAllClientService(final PsxClientService clientService) {
        super(clientService);
    }

    public @Nonnull ExtPsxSaveAllUpdateResponse save(@NonNull final ExtPsxSaveAllUpdateRequest extPsxSaveAllUpdateRequest) {
        // The request object becomes the body of a POST to /api/v1/psx/_saveall/. The reply is
        // requested as JSON and bound to ExtPsxSaveAllUpdateResponse.
        final ExtPsxSaveAllUpdateResponse psxSaveAllUpdateResponse = authContext().authorizedRequest()
                .accept(ContentType.JSON)
                .body(extPsxSaveAllUpdateRequest)
                .log().all()
                .expect().statusCode(200).log().all()
                .when().post(SYNC_ALL__SAVE)
                .as(ExtPsxSaveAllUpdateResponse.class);

        return psxSaveAllUpdateResponse;
    }
}
