/*
 * Asks whether a value of one user attribute is unique. The attribute is named as a plain string,
 * and the optional id identifies the user being edited; no field is validated.
 */
package de.minerel.erp.common.request.user;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Schema(description = "Check of a user attribute for uniqueness")
public class UserUniqueAttributeCheckRequest {

    @Schema(description = "the Id of the current User, if already persisted")
    private Long id;

    @Schema(description = "the attribute to validate (personal_number, user_name)")
    private String attribute;

    @Schema(description = "the value of the attribute to validate for uniqueness")
    private String value;
}
