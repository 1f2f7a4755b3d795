/*
 * List response of project autocomplete items. Lombok adds a private no-args constructor, so other
 * code must use the (size, items) constructor.
 */
package de.minerel.erp.common.response.project;

import de.lanneria.common.response.ListCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
@Schema(allOf = ListCommon.class, description = "Project AutoComplete Items")
public class ProjectAutoCompleteResponse extends ListCommon<ProjectAutoCompleteItemCommon> {

    /**
     * Hands size and items to ListCommon unchanged, without checking them.
     */
    public ProjectAutoCompleteResponse(final int size, final List<ProjectAutoCompleteItemCommon> items) {
        super(size, items);
    }
}
