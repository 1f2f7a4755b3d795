/*
 * Carries one user entry for an autocomplete response: identity, names, role, a disabled flag and
 * optional squad leader and manager references. Lombok @Data generates the accessors, equals and
 * hashCode. The Schema annotations mark every field read-only in the API description, and the
 * Jakarta constraints apply whenever the object is validated.
 */
package de.minerel.erp.common.response.user;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import javax.annotation.Nullable;

import lombok.Data;
import lombok.ToString;

@Schema(description = "An User Autocomplete Item")
@Data
@ToString(callSuper = true)
public class UserAutoCompleteItemCommon {

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, accessMode = Schema.AccessMode.READ_ONLY, description = "The database Id for this Entity")
    private Long id;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "First-Name of the Employee")
    @Size(max = 50)
    @NotBlank
    private String firstName;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Last-Name of the Employee")
    @Size(max = 50)
    @NotBlank
    private String lastName;

    /**
     * The full name allows 100 characters, twice the limit of each name part.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Fullname of the Employee")
    @Size(max = 100)
    @NotBlank
    private String fullName;

    /**
     * As a boxed Integer without constraints, the personal number may be null.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Personal Number of the User")
    private Integer personalNumber;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Role of the User")
    @Size(max = 50)
    @NotBlank
    private String role;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, accessMode = Schema.AccessMode.READ_ONLY, description = "true, if the user should be disabled")
    @NotNull
    private boolean flagDisabled;

    /**
     * The squad leader fields may all be null, for example when a user has no squad leader.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Id (User) of the Squad Leader")
    @Nullable
    private Long squadLeaderUserId;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Personal Number of the Squad Leader")
    @Nullable
    private Integer squadLeaderPersonalNumber;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Fullname of the Squad Leader")
    @Size(max = 100)
    @Nullable
    private String squadLeaderFullName;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Id (User) of the Manager")
    @Nullable
    private Long managerUserId;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Personal Number of the Manager")
    @Nullable
    private Integer managerPersonalNumber;

    /**
     * The manager full name follows the same rule: its limit is checked only when a value is set.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Fullname of the Manager")
    @Size(max = 100)
    @Nullable
    private String managerFullName;

}
