/*
 * Wraps the sub items of a dictionary entity class in the ListCommon response shape; Lombok's
 * private no-arg constructor leaves the sized constructor as the public way in.
 */
package de.minerel.erp.common.response.generic;

import de.lanneria.common.response.ListCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
@Schema(allOf = ListCommon.class, description = "Sub Items of a Dictionary Entity Class")
public class DictionarySubItemListCommon extends ListCommon<DictionarySubItemCommon> {

    /**
     * Count and items go to ListCommon unchanged.
     */
    public DictionarySubItemListCommon(final int size, final List<DictionarySubItemCommon> items) {
        super(size, items);
    }
}
