/*
 * Wraps contact person autocomplete items in the ListCommon response shape; Lombok makes the
 * no-arg constructor private, so the sized constructor is the public way in.
 */
package de.minerel.erp.common.response.customer;

import de.lanneria.common.response.ListCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
@Schema(allOf = ListCommon.class, description = "Contact Person AutoComplete Items")
public class ContactPersonAutoCompleteResponse extends ListCommon<ContactPersonAutoCompleteItemCommon> {

    /**
     * Count and items go to ListCommon unchanged.
     */
    public ContactPersonAutoCompleteResponse(final int size, final List<ContactPersonAutoCompleteItemCommon> items) {
        super(size, items);
    }
}
