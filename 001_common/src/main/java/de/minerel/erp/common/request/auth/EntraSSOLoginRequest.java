/*
 * Holds what a client sends to sign in through Microsoft Entra with PKCE: the authorization code
 * and the verifier that must match the challenge used when requesting it.
 */
package de.minerel.erp.common.request.auth;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Schema(description = "Sign-in with a Microsoft Entra authorization code (PKCE)")
public class EntraSSOLoginRequest {

    @Schema(description = "Authorization code from the Microsoft sign-in")
    private String code;

    @Schema(description = "PKCE code verifier")
    private String verifier;

    /**
     * A Boolean object, so it may also arrive as null, not only true or false.
     */
    @Schema(description = "true, if the client runs locally (local redirect URI)")
    private Boolean local;
}
