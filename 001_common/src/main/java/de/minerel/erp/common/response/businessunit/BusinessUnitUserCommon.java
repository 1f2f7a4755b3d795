/*
 * Read-only view of one user linked to a business unit; equals, hashCode and toString cover all
 * four fields.
 */
package de.minerel.erp.common.response.businessunit;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@EqualsAndHashCode
@Schema(description = "A User (Manager or Employee) of a Business Unit")
public class BusinessUnitUserCommon {

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Id of the User")
    private Long id;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "First Name of the User")
    private String firstName;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Last Name of the User")
    private String lastName;

    /**
     * A field of its own, not built from first and last name in this class.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Full Name of the User")
    private String fullName;
}
