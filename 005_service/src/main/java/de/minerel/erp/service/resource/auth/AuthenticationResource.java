/*
 * Serves the token-based authentication endpoints under /api/v1/erp/auth: sign-in with username
 * and password, reading the current user from the request, and refreshing a token. Each method
 * only unpacks its input and delegates to the injected AuthenticationRoute. The route produces the
 * JWTTokenResponse or UserCommon that is returned as the response body. Any exception from the
 * route propagates out of the handler unchanged.
 */
package de.minerel.erp.service.resource.auth;

import de.minerel.erp.common.request.user.UserLoginRequest;
import de.minerel.erp.common.response.user.JWTTokenResponse;
import de.minerel.erp.common.response.user.UserCommon;
import de.minerel.erp.service.service.route.AuthenticationRoute;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import jakarta.servlet.http.HttpServletRequest;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1/erp/auth")
public class AuthenticationResource {

    private static final Logger log = LogManager.getLogger(AuthenticationResource.class);
    private final AuthenticationRoute authenticationRoute;

    /**
     * Reads the username and password from the JSON body and passes them, possibly null, to
     * AuthenticationRoute.signIn. This method does not check for missing or empty credentials.
     */
    @PostMapping("/_signin/")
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
                    description = "Invalid username/password supplied")
    })
    public JWTTokenResponse login(@RequestBody final UserLoginRequest userLoginRequest) {

        final String userName = userLoginRequest.getUsername();
        final String password = userLoginRequest.getPassword();

        return this.authenticationRoute.signIn(userName, password);
    }

    @GetMapping("/_me/")
    @Operation(
            summary = "Based on the Token - Login / User-Profile",
            responses = {
                    @ApiResponse(
                            content = @Content(schema = @Schema(implementation = UserCommon.class))),
            })
    @ApiResponses(value = {
            @ApiResponse(
                    responseCode = "400",
                    description = "Something went wrong"),
            @ApiResponse(
                    responseCode = "403",
                    description = "Access denied"),
            @ApiResponse(
                    responseCode = "401",
                    description = "Expired or invalid JWT token")
    })
    public UserCommon whoAmI(final @NonNull HttpServletRequest req) {

        return this.authenticationRoute.whoAmI(req);
    }

    /**
     * Like whoAmI, this passes the raw request to AuthenticationRoute.refresh, and its
     * JWTTokenResponse is returned as the body.
     */
    @Operation(
            summary = "Refresh Token on Validation Lifetime End",
            responses = {
                    @ApiResponse(
                            content = @Content(schema = @Schema(implementation = UserCommon.class))),
            })
    @PostMapping("/_refresh/")
    public JWTTokenResponse refresh(final @NonNull HttpServletRequest req) {

        return this.authenticationRoute.refresh(req);
    }

    public AuthenticationResource(final AuthenticationRoute authenticationRoute) {

        this.authenticationRoute = authenticationRoute;
    }
}
