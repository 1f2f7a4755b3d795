/*
 * Paged response of users. It forwards the paging values and items to PageCommon.
 */
package de.minerel.erp.common.response.user;

import de.lanneria.common.response.PageCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema(allOf = PageCommon.class, description = "Page of Users")
public class UserPageCommon extends PageCommon<UserCommon> {

    @SuppressWarnings("unused")
    private UserPageCommon() {
    }

    /**
     * Passes the five values to PageCommon unchanged.
     */
    public UserPageCommon(final int page,
              final int size,
              final int totalPages,
              final long totalElements,
              final List<UserCommon> items) {
        super(page, size, totalPages, totalElements, items);
    }
}
