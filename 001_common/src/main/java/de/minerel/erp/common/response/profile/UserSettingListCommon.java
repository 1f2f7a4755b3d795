/*
 * List response of user settings. It carries a size and the items and passes both to ListCommon.
 */
package de.minerel.erp.common.response.profile;

import de.lanneria.common.response.ListCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema(description = "List of User Settings")
public class UserSettingListCommon extends ListCommon<UserSettingCommon> {

    /**
     * Empty body; it implicitly calls ListCommon's no-args constructor.
     */
    @SuppressWarnings("unused")
    private UserSettingListCommon() {
    }

    /**
     * Nothing here checks that size matches items.size().
     */
    public UserSettingListCommon(final int size, final List<UserSettingCommon> items) {
        super(size, items);
    }
}
