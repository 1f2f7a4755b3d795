/*
 * Carries a user name and password for sign-in, with no validation constraints, so either may
 * arrive null or empty.
 */
package de.minerel.erp.common.request.user;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Schema(description = "Sign-in with user name and password")
public class UserLoginRequest {

    @Schema(description = "User Name / Login")
    private String username;

    @Schema(description = "Password")
    private String password;
}
