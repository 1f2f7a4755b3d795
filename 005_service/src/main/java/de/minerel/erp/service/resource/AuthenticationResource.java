/*
 * Spring REST controller under /api/v1/erp/auth for sign-in, looking up the current user and
 * refreshing a token. Each handler does no work of its own: it hands its input to
 * AuthenticationRoute and returns that result unchanged as the serialized response body. Sign-in
 * reads the username and password from the JSON request body. The other two endpoints pass the raw
 * servlet request, so the route reads whatever it needs from it, such as headers.
 */
package de.minerel.erp.service.resource;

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

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.extern.log4j.Log4j2;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Log4j2
@AllArgsConstructor
@RestController
@RequestMapping(value = "/api/v1/erp/auth")
public class AuthenticationResource {

  /**
   * Set through the Lombok-generated all-args constructor, which Spring uses for constructor
   * injection; it is the only dependency.
   */
  private final AuthenticationRoute authenticationRoute;


  @PostMapping("/_signin/")
  @Operation(summary = "Sign In Operation", responses = { @io.swagger.v3.oas.annotations.responses.ApiResponse(content = { @Content(schema = @Schema(implementation = JWTTokenResponse.class)) }) })
  @ApiResponses(value = { @ApiResponse(responseCode = "400", description = "Something went wrong"), @ApiResponse(responseCode = "422", description = "Invalid username/password supplied") })
  public JWTTokenResponse login(@RequestBody
  final UserLoginRequest userLoginRequest) {

    // No checks happen here, so a body that omits either field passes null on to signIn as it is.
    String userName = userLoginRequest.getUsername();
    String password = userLoginRequest.getPassword();

    return this.authenticationRoute.signIn(userName, password);

  }


  /**
   * Takes no explicit input: the whole servlet request is forwarded, so the user is resolved from
   * the request itself rather than from a parameter.
   */
  @GetMapping("/_me/")
  @Operation(summary = "Based on the Token - Login / User-Profile", responses = { @io.swagger.v3.oas.annotations.responses.ApiResponse(content = { @Content(schema = @Schema(implementation = UserCommon.class)) }) })
  @ApiResponses(value = { @ApiResponse(responseCode = "400", description = "Something went wrong"), @ApiResponse(responseCode = "403", description = "Access denied"), @ApiResponse(responseCode = "401", description = "Expired or invalid JWT token") })
  public UserCommon whoAmI(@NonNull
  final HttpServletRequest req) {
    // Lombok's @NonNull on req adds a null check that throws before this call; Spring always
    // supplies the request, so the check does not fire during normal dispatch.
    return this.authenticationRoute.whoAmI(req);
  }


  @Operation(summary = "Refresh Token on Validation Lifetime End", responses = { @io.swagger.v3.oas.annotations.responses.ApiResponse(content = { @Content(schema = @Schema(implementation = UserCommon.class)) }) })
  @PostMapping(value = "/_refresh/")
  public JWTTokenResponse refresh(@NonNull
  final HttpServletRequest req) {
    // Like whoAmI, forwards the whole request, and the route derives the new token response from
    // it.
    return this.authenticationRoute.refresh(req);
  }

}
