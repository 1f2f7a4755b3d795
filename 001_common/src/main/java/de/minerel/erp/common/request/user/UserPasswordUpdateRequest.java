/*
 * Both fields must be non-blank, but nothing in this class compares the two values, so a mismatch
 * passes bean validation.
 */
package de.minerel.erp.common.request.user;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Schema(description = "New password of a user")
public class UserPasswordUpdateRequest {

    @Schema(description = "New password")
    @NotBlank
    private String password;

    @Schema(description = "New password, repeated")
    @NotBlank
    private String passwordConfirmation;
}
