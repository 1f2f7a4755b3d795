/*
 * Implements four authentication operations: password sign-in, a who-am-I lookup, token refresh,
 * and Microsoft Entra SSO login. Sign-in decodes the submitted password and chooses whether to
 * upper-case it, based on the stored hash prefix or a fixed set of user names. It then lets Spring
 * Security's AuthenticationManager check the credentials before it loads the user. Each
 * token-issuing path rejects users whose allowed-to-login flag is not TRUE, collects roles through
 * UserHelper.allRoles, and maps the JwtTokenProvider result into a JWTTokenResponse. whoAmI and
 * refresh both read the token from the request and look the user up by the username stored in it.
 */
package de.minerel.erp.service.service.route.impl;

import com.google.common.collect.ImmutableSet;

import de.minerel.erp.common.request.auth.EntraSSOLoginRequest;
import de.minerel.erp.common.response.user.JWTTokenResponse;
import de.minerel.erp.common.response.user.UserCommon;
import de.minerel.erp.service.helper.UserHelper;
import de.minerel.erp.service.model.exception.request.JwtTokenException;
import de.minerel.erp.service.model.exception.response.ResourceNotFoundException;
import de.minerel.erp.service.model.external.microsoft.MSOpenIdResponse;
import de.minerel.erp.service.model.internal.UserGetBucket;
import de.minerel.erp.service.model.internal.authentication.JwtToken;
import de.minerel.erp.service.model.internal.fieldname.EField;
import de.minerel.erp.service.model.internal.fieldname.FieldNamesFactory;
import de.minerel.erp.service.model.jpa.user.Role;
import de.minerel.erp.service.model.jpa.user.User;
import de.minerel.erp.service.service.handler.UserHandler;
import de.minerel.erp.service.service.mapper.JwtTokenMapper;
import de.minerel.erp.service.service.mapper.UserMapper;
import de.minerel.erp.service.service.route.AuthenticationRoute;
import de.minerel.erp.service.service.security.AuthenticationHelper;
import de.minerel.erp.service.service.security.JwtTokenProvider;
import de.minerel.erp.service.service.security.MicrosoftAuthenticationService;

import io.jsonwebtoken.Claims;

import jakarta.servlet.http.HttpServletRequest;

import java.time.Clock;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AuthenticationRouteImpl implements AuthenticationRoute {
    private static final Logger log = LogManager.getLogger(AuthenticationRouteImpl.class);

    /**
     * User names whose password is checked without upper-casing; they are compared against the
     * lower-cased login name, so "Admin" also matches "admin".
     */
    private static final Set<String> UNTOUCH_PASSWORD_USER_NAMES = ImmutableSet.of("admin", "sync");
    private final AuthenticationHelper authenticationHelper;
    private final UserHandler userHandler;
    private final UserMapper userMapper;
    private final JwtTokenProvider jwtTokenProvider;
    private final AuthenticationManager authenticationManager;
    private final JwtTokenMapper jwtTokenMapper;
    /**
     * Prefix of a stored password hash whose password must be checked exactly as typed.
     */
    private static final String BCRYPT_PREFIX = "{bcrypt_12}";
    private final MicrosoftAuthenticationService microsoftAuthenticationService;

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional
    public @Nonnull JWTTokenResponse signIn(@NonNull final String username, @NonNull final String password) {
        // The lower-cased name serves only the membership test against
        // UNTOUCH_PASSWORD_USER_NAMES; the lookup and the authentication call both use the raw
        // username.
        final String handledUserName = StringUtils.lowerCase(username);

        final String passwordDecoded = this.authenticationHelper.decodePassword(password);
        // The non-failing lookup lets an unknown user still reach authenticate; an empty result
        // gives "" below, which lacks the prefix, so the password is upper-cased.
        final Optional<User> userCandidate = this.userHandler.byNameNotFailing(username);

        final String passwordEncrypted = userCandidate
                                                 .map(User::getPassword)
                                                 .orElse("");

        // bcrypt-stored passwords and the listed technical users are checked as given, all others upper-cased
        final boolean shouldBeUntouched = StringUtils.startsWith(passwordEncrypted, BCRYPT_PREFIX);

        final String passwordHandled;

        // Example: user "bob" with a hash lacking the prefix who sends "secret" is checked as
        // "SECRET". User "ADMIN" becomes "admin", which is in the set, so his decoded password
        // passes unchanged.
        if (shouldBeUntouched || UNTOUCH_PASSWORD_USER_NAMES.contains(handledUserName)) {
            passwordHandled = passwordDecoded;
        } else {
            passwordHandled = StringUtils.upperCase(passwordDecoded);
        }

        // authenticate throws on rejected credentials, and that exception propagates to the
        // caller, so the steps below run only after the credentials were accepted.
        this.authenticationManager.authenticate(new UsernamePasswordAuthenticationToken(username, passwordHandled));

        // Reached only when authenticate returned normally even though the earlier lookup found no
        // user.
        if (userCandidate.isEmpty()) {
            throw ResourceNotFoundException.of(User.class.getSimpleName(),
                                               FieldNamesFactory.simpleFieldName(EField.USER__NAME),
                                               username
                                              );
        }

        final User user = userCandidate.get();

        // A null flag also blocks login, because only Boolean.TRUE passes the equals check.
        if (!Objects.equals(user.getAllowedToLogin(), Boolean.TRUE)) {
            throw new DisabledException(String.format("User %s is disabled", user.getUsername()));
        }

        final Iterable<Role> allRoles = UserHelper.allRoles(user);
        // The token is issued for the username as submitted, not the lower-cased form.
        final JwtToken jwtToken = this.jwtTokenProvider.signInToken(username, allRoles);

        return this.jwtTokenMapper.map(jwtToken);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional
    public @Nonnull UserCommon whoAmI(@NonNull final HttpServletRequest req) {
        // Only the username is taken from the token; the full user data is reloaded from storage,
        // and byNameFailing throws if that user no longer exists.
        final String token = this.jwtTokenProvider.resolveToken(req);
        final String username = this.jwtTokenProvider.getUsername(token);

        final User user = this.userHandler.byNameFailing(username);
        final UserGetBucket userGetBucket = this.userHandler.userGetBucket(user);

        return this.userMapper.mapUser(userGetBucket);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional
    public @Nonnull JWTTokenResponse refresh(@NonNull final HttpServletRequest req) {
        final String token = this.jwtTokenProvider.resolveToken(req);
        final Claims claims = this.jwtTokenProvider.claims(token);
        final Date issuedAt = claims.getIssuedAt();
        final Date expirationDate = claims.getExpiration();
        final Date now = Date.from(Instant.now(Clock.systemUTC()));

        // compare expiration with now, if expired throw an exception
        if (now.compareTo(expirationDate) >= 0) {
            throw new JwtTokenException("Refresh Token Expired");
        }

        // Rebuilds the existing token as a JwtTokenPart with its original issue and expiry times,
        // converted from Date to UTC LocalDateTime. The provider therefore receives the old token
        // with its validity window.
        final JwtToken.JwtTokenPart refreshToken = JwtToken.JwtTokenPart.of(LocalDateTime.ofInstant(issuedAt.toInstant(), ZoneOffset.UTC),
                                                          LocalDateTime.ofInstant(expirationDate.toInstant(),
                                                                                  ZoneOffset.UTC
                                                                                 ),
                                                          token
                                                         );

        final String username = this.jwtTokenProvider.getUsername(token);
        final User user = this.userHandler.byNameFailing(username);

        // A user disabled after the token was issued can no longer refresh it, even while the
        // token is still valid.
        if (!Objects.equals(user.getAllowedToLogin(), Boolean.TRUE)) {
            throw new DisabledException(String.format("User %s is disabled", user.getUsername()));
        }

        final Iterable<Role> allRoles = UserHelper.allRoles(user);

        // Roles are read fresh from the user, so role changes made since sign-in appear in the new
        // token.
        final JwtToken jwtToken = this.jwtTokenProvider.refreshToken(refreshToken, username, allRoles);

        return this.jwtTokenMapper.map(jwtToken);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull JWTTokenResponse microsoftLoginById(@NonNull final EntraSSOLoginRequest request) throws Exception {

        // The result of openId is passed on to acquireJWTClaim, so the SSO claims come from the
        // response to this request.
        final MSOpenIdResponse msOpenIdResponse = this.microsoftAuthenticationService.openId(request);
        final Claims claims = this.microsoftAuthenticationService.acquireJWTClaim(msOpenIdResponse);

        // The preferred_username claim is used as the e-mail address for the user lookup.
        final Object preferredUsername = claims.get("preferred_username");

        log.info("preferred username: {}", preferredUsername);

        // An absent or non-String claim fails the pattern match and ends in the invalid-token
        // exception.
        if (preferredUsername instanceof final String email) {

            final Optional<User> userCandidate = this.userHandler.byEmailNotFailing(email);

            if (userCandidate.isEmpty()) {
                throw ResourceNotFoundException.of(User.class.getSimpleName(),
                                                   FieldNamesFactory.simpleFieldName(EField.USER__EMAIL),
                                                   email
                                                  );
            }

            final User user = userCandidate.get();

            if (!Objects.equals(user.getAllowedToLogin(), Boolean.TRUE)) {
                throw new DisabledException(String.format("User %s is disabled", user.getUsername()));
            }

            final Iterable<Role> allRoles = UserHelper.allRoles(user);
            // The token carries the stored username rather than the e-mail, so whoAmI and refresh
            // can resolve SSO tokens by name, just like password tokens.
            final JwtToken jwtToken = this.jwtTokenProvider.signInToken(user.getUsername(), allRoles);

            return this.jwtTokenMapper.map(jwtToken);

        } else {
            throw new JwtTokenException("IdToken is invalid");
        }
    }

    /**
     * All collaborators arrive through constructor injection and are held in final fields. The
     * class keeps no other instance state, so calls do not depend on each other's order.
     */
    public AuthenticationRouteImpl(
        final AuthenticationHelper authenticationHelper,
        final UserHandler userHandler,
        final UserMapper userMapper,
        final JwtTokenProvider jwtTokenProvider,
        final AuthenticationManager authenticationManager,
        final JwtTokenMapper jwtTokenMapper,
        final MicrosoftAuthenticationService microsoftAuthenticationService
                                  ) {
        this.authenticationHelper = authenticationHelper;
        this.userHandler = userHandler;
        this.userMapper = userMapper;
        this.jwtTokenProvider = jwtTokenProvider;
        this.authenticationManager = authenticationManager;
        this.jwtTokenMapper = jwtTokenMapper;
        this.microsoftAuthenticationService = microsoftAuthenticationService;
    }
}
