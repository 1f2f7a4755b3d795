/*
 * Supplies a first and last name from which a unique user name is requested, plus the id of the
 * user being edited when one is stored; no field is validated.
 */
package de.minerel.erp.common.request.user;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Schema(description = "Request of a unique user name for a first and last name")
public class UserUniqueNameGenerateRequest {

    @Schema(description = "the Id of the current User, if already persisted")
    private Long id;

    @Schema(description = "First-Name of the Employee")
    private String firstName;

    @Schema(description = "Last-Name of the Employee")
    private String lastName;
}
