/*
 * Wraps autocomplete items with their count; the size and the list go unchanged to the ListCommon
 * constructor.
 */
package de.minerel.erp.common.response.user;

import de.lanneria.common.response.ListCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema(description = "User Autocomplete Items")
public class UserAutoCompleteResponse extends ListCommon<UserAutoCompleteItemCommon> {

    /**
     * Private and never called in code, so only reflective instantiation can reach it.
     */
    @SuppressWarnings("unused")
    private UserAutoCompleteResponse() {
    }

    public UserAutoCompleteResponse(final int size, final List<UserAutoCompleteItemCommon> items) {
        super(size, items);
    }
}
