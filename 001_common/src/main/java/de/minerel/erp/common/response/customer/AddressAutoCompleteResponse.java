/*
 * Wraps address autocomplete items in the ListCommon response shape; Lombok makes the no-arg
 * constructor private, so the sized constructor is the public way to build one.
 */
package de.minerel.erp.common.response.customer;

import de.lanneria.common.response.ListCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
@Schema(allOf = ListCommon.class, description = "Address AutoComplete Items")
public class AddressAutoCompleteResponse extends ListCommon<AddressAutoCompleteItemCommon> {

    /**
     * Count and items go to ListCommon as given.
     */
    public AddressAutoCompleteResponse(final int size, final List<AddressAutoCompleteItemCommon> items) {
        super(size, items);
    }
}
