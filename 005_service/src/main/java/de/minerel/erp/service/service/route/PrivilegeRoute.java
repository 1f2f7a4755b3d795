/*
 * Declares one parameterless method that returns the privilege list.
 */
package de.minerel.erp.service.service.route;

import de.minerel.erp.common.response.role.PrivilegeListCommon;

import javax.annotation.Nonnull;

public interface PrivilegeRoute {

    @Nonnull
    PrivilegeListCommon list();

}
