/*
 * Posts a notify request to the PSX sync endpoint and returns the parsed reply. The request object
 * travels as the JSON body. Any status other than 200 aborts the call through REST Assured's
 * expectation rather than returning a response.
 */
package de.minerel.erp.service.service.psx;

import de.minerel.erp.service.model.external.psx.ExtPsxNotifyRequest;
import de.minerel.erp.service.model.external.psx.ExtPsxNotifyResponse;
import de.minerel.erp.service.model.external.psx.PsxAuthContext;

import io.restassured.http.ContentType;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PsxNotifyClientService extends PsxBaseClientService implements PsxPaths {

    @Autowired
    public PsxNotifyClientService(final PsxClientService clientService) {
        super(clientService);
    }

    public @Nonnull ExtPsxNotifyResponse notify(@NonNull final ExtPsxNotifyRequest extPsxNotifyRequest) {
        final PsxAuthContext      psxAuthContext = authContext();
        // Setting the JSON content type makes REST Assured serialize the request object as JSON
        // before posting it to /api/v1/psx/sync/_notify/.
        final ExtPsxNotifyResponse response = psxAuthContext.authorizedRequest()
                .contentType(ContentType.JSON)
                .accept(ContentType.JSON)
                .body(extPsxNotifyRequest)
                .log().all()
                .expect().statusCode(200).log().all()
                .when().post(SYNC__NOTIFY)
                .as(ExtPsxNotifyResponse.class);

        return response;
    }
}
