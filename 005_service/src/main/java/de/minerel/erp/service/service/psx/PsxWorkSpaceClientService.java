/*
 * Fetches the PSX workspace list with one authorized GET and maps the JSON body to an
 * ExtPsxWorkSpacePageCommon. Request and response are both logged in full, and a status other than
 * 200 makes RestAssured throw rather than return, so a caller gets either a deserialized page or
 * an exception.
 */
package de.minerel.erp.service.service.psx;

import de.minerel.erp.service.model.external.psx.ExtPsxWorkSpacePageCommon;

import io.restassured.response.Response;

import javax.annotation.Nonnull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PsxWorkSpaceClientService
    extends PsxBaseClientService
    implements PsxPaths
{

    @Autowired
    public PsxWorkSpaceClientService(final PsxClientService clientService)
    {
        super(clientService);
    }

    @Nonnull
    public ExtPsxWorkSpacePageCommon workspaces()
    {
        final Response                    response            =
                this.authContext()
                        .authorizedRequest()
                        .log().all()
                        .expect().statusCode(200)
                        .log().all()
                        .when().get("/api/v1/psx/workspaces/");
        final ExtPsxWorkSpacePageCommon psxWorkSpacePageCommon = response.as(ExtPsxWorkSpacePageCommon.class);

        return psxWorkSpacePageCommon;
    }

}
