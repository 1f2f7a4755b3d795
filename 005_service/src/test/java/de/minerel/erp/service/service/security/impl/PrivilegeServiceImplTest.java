/*
 * Tests how PrivilegeServiceImpl.privileges merges a user's direct privileges with those granted
 * through the user's role.
 */
package de.minerel.erp.service.service.security.impl;

import de.minerel.erp.service.model.jpa.user.EPrivilege;
import de.minerel.erp.service.model.jpa.user.Role;
import de.minerel.erp.service.model.jpa.user.RolePrivilege;
import de.minerel.erp.service.model.jpa.user.User;
import de.minerel.erp.service.model.jpa.user.UserPrivilege;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PrivilegeServiceImplTest {

    /**
     * Builds a user with exactly one direct privilege and a role that holds exactly one privilege.
     */
    private static User user(final EPrivilege direct, final EPrivilege viaRole) {
        final UserPrivilege userPrivilege = new UserPrivilege();
        userPrivilege.setPrivilege(direct);
        final RolePrivilege rolePrivilege = new RolePrivilege();
        rolePrivilege.setPrivilege(viaRole);
        final Role role = new Role();
        role.setRolePrivileges(List.of(rolePrivilege));
        final User user = new User();
        user.setUserPrivileges(Set.of(userPrivilege));
        user.setRole(role);
        return user;
    }

    @Test
    void directAndRolePrivilegesAreMerged() {
        // Direct CRM__READ plus INVOICE__READ from the role give a set of exactly those two.
        assertEquals(Set.of(EPrivilege.CRM__READ, EPrivilege.INVOICE__READ),
                     new PrivilegeServiceImpl().privileges(user(EPrivilege.CRM__READ, EPrivilege.INVOICE__READ)));
    }

    @Test
    void unrestrictedThroughARoleGivesEveryPrivilege() {
        // UNRESTRICTED held through the role expands to every EPrivilege value, not just the two
        // that were assigned.
        assertEquals(Set.of(EPrivilege.values()), new PrivilegeServiceImpl().privileges(user(EPrivilege.CRM__READ, EPrivilege.UNRESTRICTED)));
    }
}
