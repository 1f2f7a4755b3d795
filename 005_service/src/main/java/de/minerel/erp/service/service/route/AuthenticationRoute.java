/*
 * Declares authentication: password sign-in and Entra SSO login both yield a JWT token response,
 * refresh issues one from an incoming request, and whoAmI resolves the current user from a
 * request.
 */
package de.minerel.erp.service.service.route;

import de.minerel.erp.common.request.auth.EntraSSOLoginRequest;
import de.minerel.erp.common.response.user.JWTTokenResponse;
import de.minerel.erp.common.response.user.UserCommon;

import jakarta.servlet.http.HttpServletRequest;

import javax.annotation.Nonnull;

import lombok.NonNull;

public interface AuthenticationRoute {

  @Nonnull
  JWTTokenResponse signIn(
      @NonNull final String username, //
      @NonNull final String password);

  @Nonnull
  UserCommon whoAmI(
      @NonNull final HttpServletRequest request);

  @Nonnull
  JWTTokenResponse refresh(
      final HttpServletRequest request);

  /**
   * Declared to throw Exception, so every caller must handle any checked failure of the SSO login.
   */
  @Nonnull
  JWTTokenResponse microsoftLoginById(
      @NonNull final EntraSSOLoginRequest loginRequest) throws Exception;

}
