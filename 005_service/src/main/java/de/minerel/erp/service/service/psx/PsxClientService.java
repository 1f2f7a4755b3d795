/*
 * Keeps one PSX session for the whole application. validateAndGet returns the cached
 * PsxAuthContext and signs in again through signIn when no context exists or isValid reports it
 * expired. The method is synchronized, so concurrent callers never sign in at the same time, and
 * all of them see the same context.
 */
package de.minerel.erp.service.service.psx;

import com.google.common.collect.ImmutableMap;

import de.minerel.erp.service.configuration.PsxConfig;
import de.minerel.erp.service.model.external.psx.PsxAuthContext;

import io.restassured.RestAssured;
import io.restassured.http.ContentType;
import io.restassured.path.json.JsonPath;

import java.time.Instant;

import javax.annotation.Nonnull;

import lombok.Getter;
import lombok.extern.log4j.Log4j2;

import org.springframework.stereotype.Service;

/**
 * Signs in at PSX with the configured credentials and hands out the session to the PSX clients;
 * a new sign-in happens when there is none yet or the token has expired.
 */
@Log4j2
@Service
public class PsxClientService implements PsxPaths {

    @Getter
    private final PsxConfig config;

    /**
     * Null until the first call to validateAndGet, and replaced only there, under the object's
     * lock.
     */
    private PsxAuthContext authContext;

    public PsxClientService(final PsxConfig config) {
        this.config = config;
    }

    @Nonnull
    public synchronized PsxAuthContext validateAndGet() {
        if (null == this.authContext || !this.authContext.isValid()) {
            this.authContext = this.signIn();
        }
        return this.authContext;
    }

    /**
     * POST {"username", "password"} as JSON, answered by {"token", "expiresIn"} (seconds).
     */
    @Nonnull
    private PsxAuthContext signIn() {
        // Logs the base URL and the user name; the password goes only into the request body.
        log.info("Signing in at PSX {} as {}", this.config.getBaseUrl(), this.config.getUsername());
        // RestAssured throws when the status is not 200, so after a failed sign-in no context is
        // built and the previous value stays in the field.
        final JsonPath response = RestAssured.given()
                                             .baseUri(this.config.getBaseUrl())
                                             .contentType(ContentType.JSON)
                                             .accept(ContentType.JSON)
                                             .body(ImmutableMap.of("username", this.config.getUsername(),
                                                                   "password", this.config.getPassword()))
                                             .expect().statusCode(200)
                                             .when().post(AUTH__SIGNIN)
                                             .jsonPath();

        // The expiry is measured from the local clock when the answer is read; for example,
        // expiresIn 3600 read at 10:00:00 gives an expiry of 11:00:00.
        final Instant expiresAt = Instant.now().plusSeconds(response.getLong("expiresIn"));
        return PsxAuthContext.of(this.config.getBaseUrl(), response.getString("token"), expiresAt);
    }
}
