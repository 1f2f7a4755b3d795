/*
 * Exchanges a PKCE authorization code for Microsoft tokens and then verifies an ID token against
 * the tenant's published signing keys. openId posts a form-encoded request to the tenant's token
 * endpoint and deserializes the reply. acquireJWTClaim logs the token's contents and calls
 * validateWithJjwt. validateWithJjwt gets the RSA keys whose kid matches the token header from the
 * JWKS endpoint, then tries each key through validateKey until one verifies. All URLs and expected
 * values come from loginBaseUrl plus the tenant and client IDs in SharepointConfiguration, so
 * these two fields are the only shared state.
 */
package de.minerel.erp.service.service.security;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.nimbusds.jose.Header;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.JWTParser;

import de.minerel.erp.common.request.auth.EntraSSOLoginRequest;
import de.minerel.erp.service.configuration.SharepointConfiguration;
import de.minerel.erp.service.model.external.microsoft.MSOpenIdResponse;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureException;
import io.restassured.response.Response;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import static io.restassured.RestAssured.given;
import static org.hamcrest.Matchers.anyOf;
import static org.hamcrest.Matchers.is;
import static org.springframework.http.MediaType.APPLICATION_FORM_URLENCODED_VALUE;

@Service
public class MicrosoftAuthenticationService {

    private static final Logger log = LogManager.getLogger(MicrosoftAuthenticationService.class);

    private final SharepointConfiguration sharepointConfiguration;

    /**
     * The token URL, the JWKS URL and the expected issuer are all built from this base plus the
     * tenant ID, so overriding it moves all three together.
     */
    @Value("${microsoft.login.base-url:https://login.microsoftonline.com}")
    private String loginBaseUrl;

    /**
     * Redeems the authorization code (PKCE) at the Microsoft token endpoint.
     *
     * @param request the login request holding code, verifier and local flag
     * @return the parsed OpenID token response
     */
    @Nonnull
    public MSOpenIdResponse openId(@NonNull final EntraSSOLoginRequest request) {

        final String authCode = request.getCode();
        final String verifier = request.getVerifier();
        // A null local flag counts as false, so the non-local redirect URI is used. OAuth requires
        // the redirect URI to match the one used when the code was issued.
        final Boolean local   = MoreObjects.firstNonNull(request.getLocal(), false);

        final String appTenantId    = sharepointConfiguration.getAppTenantId();
        final String appClientId    = sharepointConfiguration.getAppClientId();
        final String appRedirectUri = local ? sharepointConfiguration.getAppRedirectUrlLocal() : sharepointConfiguration.getAppRedirectUrl();

        final StringBuilder body = new StringBuilder();

        // Each value is URL-encoded as UTF-8 before joining, so a client ID of "a b" is sent as
        // "a+b". The joined body reads grant_type=authorization_code&client_id=...&code=... and so
        // on.
        final List<String> of = List.of(
                "grant_type=authorization_code",
                "client_id=%s".formatted(URLEncoder.encode(appClientId, StandardCharsets.UTF_8)),
                "code=%s".formatted(URLEncoder.encode(authCode, StandardCharsets.UTF_8)),
                "code_verifier=%s".formatted(URLEncoder.encode(verifier, StandardCharsets.UTF_8)),
                "redirect_uri=%s".formatted(URLEncoder.encode(appRedirectUri, StandardCharsets.UTF_8)),
                "scope=%s".formatted(URLEncoder.encode("00000000-0000-0000-0000-000000000000" + ".default openid profile offline_access", StandardCharsets.UTF_8))
                                   );
        body.append(String.join("&", of));

        // For tenant t1 the base URI ends in /t1/oauth2/v2.0/token. The expect() block makes
        // RestAssured fail the call for any status other than 200 or 201, so the deserialization
        // below runs only after a successful reply.
        final Response response = given()
                .baseUri((loginBaseUrl + "/%s/oauth2/v2.0/token").formatted(appTenantId))
                .contentType(APPLICATION_FORM_URLENCODED_VALUE)
                // add an empty origin header
                .header("Origin", "")
                // add previously created params
                .body(body.toString())
                .expect()
                    .statusCode(anyOf(is(200), is(201)))
                .when()
                    .post("");

        final int    statusCode = response.statusCode();

        log.info("StatusCode from Microsoft: {}", statusCode);
        return response.as(MSOpenIdResponse.class);
    }

    @Nonnull
    public Claims acquireJWTClaim(@NonNull final MSOpenIdResponse openIdResponse) throws Exception {
        return this.acquireJWTClaim(openIdResponse.getIdToken());
    }

    @Nonnull
    public Claims acquireJWTClaim(@NonNull final String idToken) throws Exception {
        // JWTParser parses without verifying anything. The header, payload and time check logged
        // here are diagnostic only and never block the result; real verification happens in
        // validateWithJjwt.
        final JWT              jwt       = JWTParser.parse(idToken);
        final Header           header    = jwt.getHeader();
        final Map<String, Object> jsonObject = header.toJSONObject();

        log.info("HEADER: {}", jsonObject);
        log.info("PAYLOAD: {}", jwt.getJWTClaimsSet().toJSONObject());

        final JWTClaimsSet claimsSet = jwt.getJWTClaimsSet();
        final Date         now       = new Date();
        final Date         expiration       = claimsSet.getExpirationTime();
        final Date         notBefore = claimsSet.getNotBeforeTime();
        log.info("Current time: {}", now);
        log.info("Not before: {}", notBefore);
        log.info("Expiration: {}", expiration);
        // This result is only logged. The enforced expiry check is done by jjwt with its
        // five-minute tolerance.
        log.info("Is token time-valid: {}", now.after(notBefore) && now.before(expiration));

        final Optional<Claims> claims = this.validateWithJjwt(idToken);

        log.info("jwtClaimsSet: {}", claims);
        // Throws NoSuchElementException when no JWKS key with the token's kid verifies the token.
        return claims.orElseThrow();
    }


    @Nonnull
    private List<Key> getSigningKey(@NonNull final String accessToken) throws Exception {
        // Parse token to get the key ID from header
        final String[] chunks = accessToken.split("\\.");
        final Base64.Decoder decoder = Base64.getUrlDecoder();
        // The first dot-separated segment is the base64url-encoded header, so the URL-safe decoder
        // is required.
        final String header = new String(decoder.decode(chunks[0]));

        final ObjectMapper objectMapper = new ObjectMapper();
        final JsonNode headerJson = objectMapper.readTree(header);
        final String keyId = headerJson.has("kid") ? headerJson.get("kid").asText() : null;

        if (keyId == null) {
            throw new RuntimeException("No key ID found in token header");
        }

        // Create URL for JWKS endpoint
        final String jwksUri = (loginBaseUrl + "/%s/discovery/v2.0/keys").formatted(sharepointConfiguration.getAppTenantId());
        final URI uri = new URI(jwksUri);
        final URL url = uri.toURL();

        // Get JWKS
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");

        try (final InputStream is = connection.getInputStream();
             final BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {

            final StringBuilder response = new StringBuilder();
            String line;
            // Lines are joined without separators, which does not change the JSON because newlines
            // there are only whitespace.
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }

            final JsonNode jwks = objectMapper.readTree(response.toString());
            final JsonNode keys = jwks.get("keys");

            final List<Key> keysList = new ArrayList<>();
            // Find the key with matching 'kid'
            for (final JsonNode keyNode : keys) {
                // Every matching entry is collected rather than stopping at the first, and each
                // one is tried in turn later.
                if (keyNode.get("kid").asText()
                           .equals(keyId)) {

                    // Convert JWK to public key
                    final String n = keyNode.get("n")
                                            .asText();
                    final String e = keyNode.get("e")
                                            .asText();

                    final byte[] modulus = Base64.getUrlDecoder()
                                                 .decode(n);
                    final byte[] exponent = Base64.getUrlDecoder()
                                                  .decode(e);

                    // Signum 1 reads the big-endian bytes as unsigned. Otherwise a modulus whose
                    // first byte has its high bit set would become a negative number.
                    final java.security.spec.RSAPublicKeySpec spec = new java.security.spec.RSAPublicKeySpec(new java.math.BigInteger(1, modulus),
                                                                                                            new java.math.BigInteger(1, exponent));
                    final java.security.KeyFactory                  factory   = java.security.KeyFactory.getInstance("RSA");
                    final java.security.PublicKey              publicKey = factory.generatePublic(spec);
                    keysList.add(publicKey);
                }
            }

            return keysList;
        }
    }

    @Nonnull
    public Optional<Claims> validateWithJjwt(@NonNull final String accessToken) throws Exception {
        final List<Key> signingKeys = getSigningKey(accessToken);
        for (final Key signingKey : signingKeys) {
            final Optional<Claims> claims = validateKey(accessToken, signingKey);
            if (claims.isPresent()) {
                return claims;
            }
        }
        return Optional.empty();
    }

    @Nonnull
    private Optional<Claims> validateKey(@NonNull final String accessToken, @NonNull final Key signingKey) throws Exception {
        final String[] chunks = accessToken.split("\\.");
        final Base64.Decoder decoder = Base64.getUrlDecoder();
        // Segment 1 is the claims payload. Its iss and aud are read only so they can be logged
        // next to the expected values.
        final String header = new String(decoder.decode(chunks[1]));

        final ObjectMapper objectMapper = new ObjectMapper();
        final JsonNode headerJson = objectMapper.readTree(header);
        final String actualIssuer = headerJson.has("iss") ? headerJson.get("iss").asText() : null;
        final String actualAudience = headerJson.has("aud") ? headerJson.get("aud").asText() : null;

        log.info("Actual issuer from token: " + actualIssuer);
        log.info("Actual audience from token: " + actualAudience);

        // For tenant t1 this is the base plus /t1/v2.0, and the token's iss must equal it exactly.
        final String expectedIssuer = (loginBaseUrl + "/%s/v2.0").formatted(sharepointConfiguration.getAppTenantId());
        final String expectedAudience = sharepointConfiguration.getAppClientId();

        try {
            return Optional.of(Jwts.parser()
                                   .setSigningKey(signingKey)
                                   .setAllowedClockSkewSeconds(300) // Toleranzzeit für Zeitdifferenzen
                                   .requireIssuer(expectedIssuer)
                                   .requireAudience(expectedAudience)
                                   .parseClaimsJws(accessToken)
                                   .getBody());
        } catch (ExpiredJwtException e) {
            // Token has expired
            System.err.println("Token has expired");
        } catch (SignatureException e) {
            // Invalid signature
            System.err.println("Invalid token signature");
        } catch (JwtException e) {
            // Other JWT errors
            System.err.println("Invalid token");
        }

        return Optional.empty();
    }


    /**
     * Constructor injection makes the configuration available before any endpoint URL is built.
     */
    @Autowired
    public MicrosoftAuthenticationService(final SharepointConfiguration sharepointConfiguration) {
        this.sharepointConfiguration = sharepointConfiguration;
    }

}
