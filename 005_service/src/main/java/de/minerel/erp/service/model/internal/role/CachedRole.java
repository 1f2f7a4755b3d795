package de.minerel.erp.service.model.internal.role;

import de.minerel.erp.service.model.jpa.user.EPrivilege;

import java.util.Set;

import lombok.Data;

/**
 * A role with its privileges, as kept in the role cache.
 */
@Data
public class CachedRole {

    private Long id;
    private String name;
    /**
     * Mutable, and equality covers every field, the privilege set included.
     */
    private Set<EPrivilege> privileges;
}
