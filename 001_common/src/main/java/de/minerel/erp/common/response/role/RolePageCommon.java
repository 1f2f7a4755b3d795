/*
 * Paged response of roles. Outside code must pass all five paging values.
 */
package de.minerel.erp.common.response.role;

import de.lanneria.common.response.PageCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema(allOf = PageCommon.class, description = "Page of Roles")
public class RolePageCommon extends PageCommon<RoleCommon> {

    @SuppressWarnings("unused")
    private RolePageCommon() {
    }

    /**
     * Forwards the five values to PageCommon unchanged.
     */
    public RolePageCommon(final int page,
              final int size,
              final int totalPages,
              final long totalElements,
              final List<RoleCommon> items) {
        super(page, size, totalPages, totalElements, items);
    }
}
