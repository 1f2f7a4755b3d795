/*
 * Extends the common user fields with password, roles, privileges, cost centers and employee
 * contracts; @Valid on each collection cascades validation into its elements.
 */
package de.minerel.erp.common.request.user;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.Size;

import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Schema(description = "User Create / Update Request")
public class UserUpdateRequest extends UserModificationRequest {

    @Schema(description = "Password; blank keeps the current one")
    @Size(max = 250)
    private String password;

    @Schema(description = "Reference Id of the Employee")
    @Size(max = 50)
    private String referenceId;

    @Schema(description = "true, if the user may sign in")
    private Boolean allowedToLogin;

    /**
     * The deprecated single role stays beside the roles set; both may be sent, and this class does
     * not reconcile them.
     */
    @Deprecated
    @Schema(description = "Id of the (single) Role of the User")
    private Long roleId;

    /**
     * UserRoleUpdateItem compares by id, so duplicate role ids collapse into one entry; privileges
     * behave the same way by name.
     */
    @Schema(description = "Roles of the User")
    @Valid
    private Set<UserRoleUpdateItem> roles;

    @Schema(description = "Privileges given to the User directly")
    @Valid
    private Set<UserPrivilegeUpdateItem> userPrivileges;

    @Schema(description = "Cost Centers of the User")
    @Valid
    private List<UserCostCenterUpdateItem> userCostCenters;

    @Schema(description = "Employee Contracts of the User")
    @Valid
    private List<EmployeeContractUpdateItem> employeeContracts;

    @Schema(description = "Id of the Squad Leader of the User")
    private Long squadLeaderUserId;
}
