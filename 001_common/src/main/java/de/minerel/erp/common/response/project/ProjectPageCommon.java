/*
 * Paged response of projects. It has no fields of its own, and Lombok makes its no-args
 * constructor private.
 */
package de.minerel.erp.common.response.project;

import de.lanneria.common.response.PageCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
@Schema(allOf = PageCommon.class, description = "A page of Projects")
public class ProjectPageCommon extends PageCommon<ProjectCommon> {

    /**
     * Passes page, size, totalPages, totalElements and items straight to PageCommon, in that
     * order.
     */
    public ProjectPageCommon(final int page, final int size, final int totalPages, final long totalElements, final List<ProjectCommon> items) {
        super(page, size, totalPages, totalElements, items);
    }
}
