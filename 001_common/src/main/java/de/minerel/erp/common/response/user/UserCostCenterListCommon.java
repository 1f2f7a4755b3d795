/*
 * Typed list response for user cost center relations. It fixes ListCommon's element type to
 * UserCostCenterCommon and passes the size and item list straight to the superclass constructor.
 */
package de.minerel.erp.common.response.user;

import de.lanneria.common.response.ListCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@SuppressWarnings("ALL")
@Schema(description = "List of User Cost Center Relation Details")
public class UserCostCenterListCommon extends ListCommon<UserCostCenterCommon> {

    @SuppressWarnings("unused")
    private UserCostCenterListCommon() {
    }

    public UserCostCenterListCommon(final int size,
                                    final List<UserCostCenterCommon> items) {
        super(size, items);
    }
}
