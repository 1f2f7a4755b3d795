package de.minerel.erp.service.model.external.psx;

import io.restassured.RestAssured;
import io.restassured.specification.RequestSpecification;

import java.time.Instant;

import javax.annotation.Nonnull;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NonNull;

/**
 * A signed-in session at PSX: the base URL and the bearer token, valid until expiresAt.
 */
@Getter
@AllArgsConstructor(staticName = "of")
public class PsxAuthContext {

    @NonNull
    private final String  baseUrl;
    @NonNull
    private final String  token;
    @NonNull
    private final Instant expiresAt;

    /**
     * True only strictly before expiresAt; at the expiry instant itself the session already counts
     * as invalid.
     */
    public boolean isValid() {
        return Instant.now().isBefore(this.expiresAt);
    }

    /**
     * A fresh request against the PSX base URL that carries the token.
     */
    @Nonnull
    public RequestSpecification authorizedRequest() {
        // Builds a new specification on every call, so headers or parameters one caller adds never
        // leak into the next request.
        return RestAssured.given()
                          .baseUri(this.baseUrl)
                          .header("Authorization", "Bearer " + this.token);
    }
}
