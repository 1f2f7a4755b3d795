/*
 * Carries a user's identity, squad and manager links, contact data, current wage figures, roles
 * and privileges as a response object. Lombok generates every getter and setter and an
 * equals/hashCode that also compares the fields of EntityBaseCommon. Every field is marked
 * read-only in the OpenAPI schema, so the docs list it for responses but not as request input. The
 * jakarta constraints only take effect when a Bean Validation validator is run on an instance.
 * Nothing in the class fills or derives its values, so whoever builds it must set each one.
 */
package de.minerel.erp.common.response.user;

import de.minerel.erp.common.response.EntityBaseCommon;
import de.minerel.erp.common.response.role.PrivilegeCommon;
import de.minerel.erp.common.response.role.RoleCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

/**
 * Because equals and hashCode cover all mutable fields, changing a field after the object is put
 * into a HashSet or used as a map key breaks later lookups for it.
 */
@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
@Schema(description = "All User Details")
public class UserCommon extends EntityBaseCommon {

    /**
     * min = 0 adds no limit, so only the 50-character cap applies, and a null value passes.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Acme Squad Reference Id")
    @Size(min = 0, max = 50)
    private String referenceId;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Flag to indicate, whether the User is allowed to Login")
    @NotNull
    private Boolean allowedToLogin;
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Username of the Employee")
    @Size(max = 50)
    @NotBlank
    private String username;
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Disable Date, given an Employee will be disabled in the future")
    @Nullable
    private LocalDate disableDate;
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Salutation of the Employee")
    @Size(max = 25)
    @NotBlank
    private String salutation;
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "First-Name of the Employee")
    @Size(max = 50)
    @NotBlank
    private String firstName;
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Last-Name of the Employee")
    @Size(max = 50)
    @NotBlank
    private String lastName;
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Fullname of the Employee")
    @Size(max = 100)
    @NotBlank
    private String fullName;
    @Deprecated
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "DEPRECATED: Fullname of the Employee")
    @Size(max = 100)
    @NotBlank
    private String name;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Personal Number of the User")
    private Integer personalNumber;
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Social Security Number of this User")
    @Size(max = 25)
    private String socialSecurityNumber;

    /**
     * Both bounds are inclusive, so 0 and 100000 pass and 100001 fails; null passes both checks.
     */
    @Schema(description = "Sequence Number of the User", accessMode = Schema.AccessMode.READ_ONLY)
    @Min(0)
    @Max(100000)
    private Integer sequenceNumber;

    @Schema(description = "Phone", accessMode = Schema.AccessMode.READ_ONLY)
    @Size(max = 20)
    private String phone;

    @Schema(description = "Cellular", accessMode = Schema.AccessMode.READ_ONLY)
    @Size(max = 20)
    private String cellular;

    @Schema(description = "Fax", accessMode = Schema.AccessMode.READ_ONLY)
    @Size(max = 20)
    private String fax;

    @Schema(description = "Email", accessMode = Schema.AccessMode.READ_ONLY)
    @Size(max = 100)
    private String email;

    @Schema(description = "Location", accessMode = Schema.AccessMode.READ_ONLY)
    @Size(max = 250)
    private String location;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Authority to Sign")
    @Size(max = 25)
    private String authorityToSign;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Squad Number of the Squad")
    private Integer squadNumber;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Squad Name of the Squad")
    @Size(max = 50)
    private String squadName;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Squad Reference Id")
    @NotNull
    @Size(max = 50)
    private String squadReferenceId;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Id (User) of the (current) Squad Leader")
    @Nullable
    private Long squadLeaderUserId;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Personal Number of the (current) Squad Leader")
    @Nullable
    private Integer squadLeaderPersonalNumber;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Fullname of the (current) Squad Leader")
    @Size(max = 100)
    @Nullable
    private String squadLeaderFullName;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Id (User) of the (current) Manager")
    @Nullable
    private Long managerUserId;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Personal Number of the (current) Manager")
    @Nullable
    private Integer managerPersonalNumber;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Fullname of the (current) Manager")
    @Size(max = 100)
    @Nullable
    private String managerFullName;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "UserIDs of the Child-Users")
    private Set<Long> childrenIds;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Identities of the Users")
    private Set<IdentityCommon> identities;

    /**
     * javax Nonnull is a static-analysis hint only; Bean Validation does not check it, so a null
     * value passes validation.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "the CURRENT Cost Center of the Employee")
    @Nonnull
    private String currentCostCenter;


    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "the CURRENT labor union contract id")
    @Nullable
    private Long laborUnionContractId;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "the CURRENT labor union contract name")
    @Nullable
    private String laborUnionContractName;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "the CURRENT wage group id")
    @Nullable
    private Long laborUnionWageGroupId;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "the CURRENT wage group name")
    @Nullable
    private String laborUnionWageGroupName;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "the CURRENT hourly wage")
    @Nullable
    private BigDecimal currentHourlyWage;

    /**
     * The schema text describes this as the larger of two wages, so with 14.50 and 16.00 it would
     * hold 16.00. No code here computes it, so the producer must keep it consistent with the other
     * wage fields.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "the CURRENT EFFECTIVE (max(laborwage,customwage)) wage per Hour")
    @Nullable
    private BigDecimal currentEffectiveHourlyWage;

    /**
     * BigDecimal equals compares scale as well as value, so 15.0 and 15.00 make two otherwise
     * identical objects unequal.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "the CURRENT override wage defined in labor union contract in this period")
    @NotNull
    private BigDecimal currentNonTariffHourlyWage;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "the CURRENT tariff hourly wage")
    @NotNull
    private BigDecimal currentTariffHourlyWage;


    @Deprecated
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Role of the Employee")
    @Size(max = 50)
    @NotBlank
    private String role;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Privileges of the User")
    private Set<String> privileges;

    /**
     * This field is required by validation even though it is deprecated, so producers must still
     * fill it.
     */
    @Deprecated
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Role Id of the Employee")
    @NotNull
    private Long roleId;

    @Deprecated
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Role Name of the Employee")
    @NotBlank
    private String roleName;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Roles of the Employee")
    @NotNull
    private WageAccountCommon wageAccount;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Roles of the Employee")
    @NotEmpty
    private Set<RoleCommon> roles;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Privileges attached to the role(s) of the user")
    @NonNull
    private Set<String> rolePrivileges;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "custom Privileges attached to the user")
    @NonNull
    private Set<PrivilegeCommon> userPrivileges;

    /**
     * A List keeps its order and allows duplicates, unlike the Set fields above.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "employee contracts attached to the user")
    @NonNull
    private List<EmployeeContractCommon> employeeContracts;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "user cost centers")
    @NonNull
    private List<UserCostCenterCommon> userCostCenters;

}
