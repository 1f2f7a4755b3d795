/*
 * Holds the access and refresh tokens of one sign-in, each with its creation and expiry times.
 * Lombok adds getters, setters and toString.
 */
package de.minerel.erp.common.response.user;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import static io.swagger.v3.oas.annotations.media.Schema.AccessMode.READ_ONLY;

/**
 * The generated toString covers every field, including both token strings.
 */
@Getter
@Setter
@ToString
@Schema(description = "Access and refresh token of a sign-in")
public class JWTTokenResponse {

    /**
     * LocalDateTime has no zone or offset, so the zone of these times is not recorded in this
     * object.
     */
    @Schema(accessMode = READ_ONLY, description = "Access token created on")
    private LocalDateTime accessTokenCreatedOn;

    @Schema(accessMode = READ_ONLY, description = "Access token valid until")
    private LocalDateTime accessTokenValidUntil;

    @Schema(accessMode = READ_ONLY, description = "Access token (JWT)")
    private String accessToken;

    @Schema(accessMode = READ_ONLY, description = "Refresh token created on")
    private LocalDateTime refreshTokenCreatedOn;

    @Schema(accessMode = READ_ONLY, description = "Refresh token valid until")
    private LocalDateTime refreshTokenValidUntil;

    @Schema(accessMode = READ_ONLY, description = "Refresh token (JWT)")
    private String refreshToken;
}
