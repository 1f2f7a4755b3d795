/*
 * Accepts a POST at /api/v1/erp/auth/ms with an EntraSSOLoginRequest body, delegates it whole to
 * AuthenticationRoute.microsoftLoginById and returns the resulting JWTTokenResponse. It shares the
 * route type with the username and password sign-in endpoint and holds no state besides that
 * collaborator.
 */
package de.minerel.erp.service.resource.auth;

import de.minerel.erp.common.request.auth.EntraSSOLoginRequest;
import de.minerel.erp.common.response.user.JWTTokenResponse;
import de.minerel.erp.service.service.route.AuthenticationRoute;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1/erp/auth/ms")
public class MicrosoftAuthenticationResource {

    private static final Logger log = LogManager.getLogger(MicrosoftAuthenticationResource.class);
    private final AuthenticationRoute authenticationRoute;

    /**
     * The request object is passed on without inspection. The declared throws Exception lets any
     * checked failure from the route propagate out of the handler to Spring's error handling.
     */
    @PostMapping("/")
    @Operation(
            summary = "Sign In Operation",
            responses = {
                    @ApiResponse(
                            content = @Content(schema = @Schema(implementation = JWTTokenResponse.class))),
            })
    @ApiResponses(value = {
            @ApiResponse(
                    responseCode = "400",
                    description = "Something went wrong"),
            @ApiResponse(
                    responseCode = "422",
                    description = "Invalid Token supplied")
    })
    public JWTTokenResponse login(@RequestBody final EntraSSOLoginRequest request) throws Exception {

        return this.authenticationRoute.microsoftLoginById(request);
    }

    public MicrosoftAuthenticationResource(final AuthenticationRoute authenticationRoute) {

        this.authenticationRoute = authenticationRoute;
    }
}
