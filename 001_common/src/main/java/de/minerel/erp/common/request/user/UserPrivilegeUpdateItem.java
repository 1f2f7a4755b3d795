/*
 * Names one privilege; @EqualsAndHashCode compares by that name, so a Set of these keeps a single
 * entry for each name.
 */
package de.minerel.erp.common.request.user;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
@Schema(description = "A privilege given to the user directly")
public class UserPrivilegeUpdateItem {

    @Schema(description = "Name of the privilege")
    @NotBlank
    private String privilege;
}
