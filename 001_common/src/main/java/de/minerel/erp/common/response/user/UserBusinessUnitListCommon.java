/*
 * List response of user business unit links. Outside code must pass size and items.
 */
package de.minerel.erp.common.response.user;

import de.lanneria.common.response.ListCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema(description = "List of User Business Unit Relation Details")
public class UserBusinessUnitListCommon extends ListCommon<UserBusinessUnitCommon> {

    /**
     * Empty body; it implicitly calls ListCommon's no-args constructor.
     */
    @SuppressWarnings("unused")
    private UserBusinessUnitListCommon() {
    }

    public UserBusinessUnitListCommon(final int size, final List<UserBusinessUnitCommon> items) {
        super(size, items);
    }
}
