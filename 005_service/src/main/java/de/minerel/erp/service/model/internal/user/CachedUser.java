/*
 * Holds a flat, mutable snapshot of one user: audit and state columns, identity, roles, squad
 * membership, privileges, and the current squad leader, cost center and labor union contract. It
 * has no logic of its own. Lombok's @Data generates getters, setters, equals, hashCode and
 * toString over every field, and the class is usable as an AutoCompleteUser.
 */
package de.minerel.erp.service.model.internal.user;

import de.minerel.erp.service.model.jpa.EntityState;
import de.minerel.erp.service.model.jpa.user.ERole;
import lombok.Data;

import java.time.LocalDateTime;
import java.util.Set;

@Data
public class CachedUser implements AutoCompleteUser {

    // ----------------------------------------------- Entity Fields -----------------------------------------------

    private Long id;
    private LocalDateTime createdOn;
    /**
     * Lombok generates public accessors for the protected fields too, so the protected modifier
     * only adds direct field access for subclasses and package code.
     */
    protected LocalDateTime updatedOn;
    protected LocalDateTime deletedOn;
    private String createdBy;
    protected String updatedBy;
    protected String deletedBy;
    protected EntityState entityState;
    private Integer rowVersion;
    private String referenceId;
    private String username;
    private String salutation;
    private String firstName;
    private String lastName;
    private String fullName;
    @Deprecated
    private ERole role;
    /**
     * Nothing here keeps the id set and the name set in step, so callers must fill both.
     */
    private Set<Long> roleIds;
    private Set<String> roleNames;
    private Integer personalNumber;
    private String socialSecurityNumber;
    private Integer squadNumber;
    private String squadName;
    private String squadReferenceId;

    // ----------------------------------------------- Aux Fields -----------------------------------------------

    private Set<String> privileges;

    // ----------------------------------------------- Foreign Relation Fields -----------------------------------------------

    private Set<Long> childrenIds;
    /**
     * The three squad leader values are independent fields, so whoever sets one must set the
     * others.
     */
    private Long currentSquadLeaderUserId;
    private Integer currentSquadLeaderPersonalNumber;
    private String currentSquadLeaderFullName;
    private String currentCostCenter;
    @Deprecated
    private Long currentManagerUserId;
    @Deprecated
    private Integer currentManagerPersonalNumber;
    @Deprecated
    private String currentManagerFullName;
    private Long currentLaborUnionContractId;
    private String currentLaborUnionContractName;
    private Long currentLaborUnionWageGroupId;
    private String currentLaborUnionWageGroupName;
}
