/*
 * Tests issuing and validating JWTs with a provider built by hand from an ApplicationConfig.
 * Tokens come from signInToken with one role and are checked with validateToken and getUsername,
 * and an invalid token makes validateToken throw JwtTokenException.
 */
package de.minerel.erp.service.service.security;

import com.google.common.collect.ImmutableList;

import de.minerel.erp.service.configuration.ApplicationConfig;
import de.minerel.erp.service.model.exception.request.JwtTokenException;
import de.minerel.erp.service.model.jpa.user.Role;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JwtTokenProviderTest {

    /**
     * The user lookup handed to the provider always throws, so any step that loaded a user would
     * fail; issuing and validating work without it in these tests.
     */
    private static JwtTokenProvider provider(final long accessTokenValidityInSeconds) {
        // as Spring builds it: @Value fields set, then afterPropertiesSet derives the signing key
        final ApplicationConfig config = new ApplicationConfig();
        config.setSecretKeyPlain("a-test-secret-of-at-least-thirty-two-bytes");
        config.setAccessTokenValidityInSeconds(accessTokenValidityInSeconds);
        config.setRefreshTokenValidityInSeconds(3600);
        config.afterPropertiesSet();
        return new JwtTokenProvider(config, username -> {
            throw new UsernameNotFoundException(username);
        });
    }

    /**
     * Passes a single role named ADMIN to signInToken and keeps only the access token of the
     * returned pair.
     */
    private static String accessToken(final JwtTokenProvider provider, final String username) {
        final Role role = new Role();
        role.setName("ADMIN");
        return provider.signInToken(username, ImmutableList.of(role)).getAccessToken().getToken();
    }

    @Test
    void issuedTokenIsAcceptedTamperedOrExpiredIsRefused() {
        final JwtTokenProvider provider = provider(3600);
        final String token = accessToken(provider, "anna");

        assertTrue(provider.validateToken(token));
        assertEquals("anna", provider.getUsername(token));

        // same header and signature, but the payload now names another user
        final String[] parts = token.split("\\.");
        final Base64.Decoder decoder = Base64.getUrlDecoder();
        final String payload = new String(decoder.decode(parts[1]), StandardCharsets.UTF_8).replace("\"anna\"", "\"admin\"");
        final String tampered = parts[0] + "." + Base64.getUrlEncoder().withoutPadding()
                                                          .encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + "." + parts[2];
        assertThrows(JwtTokenException.class, () -> provider.validateToken(tampered));

        // A validity of -60 seconds makes the token expired as soon as it is issued. It is checked
        // by the first provider, which uses the same secret, so only the expiry can make it fail.
        final String expired = accessToken(provider(-60), "anna");
        assertThrows(JwtTokenException.class, () -> provider.validateToken(expired));
    }
}
