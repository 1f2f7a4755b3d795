/*
 * List response of privileges, with a shared empty instance. Other code builds it with size and
 * items.
 */
package de.minerel.erp.common.response.role;

import com.google.common.collect.ImmutableList;

import de.lanneria.common.response.ListCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema(description = "All Privileges with Translation")
public class PrivilegeListCommon extends ListCommon<PrivilegeCommon> {

    /**
     * One instance shared by every caller, so it must not be changed. Its list comes from
     * ImmutableList.of(), which throws on add or remove.
     */
    public static final PrivilegeListCommon EMPTY = new PrivilegeListCommon(0, ImmutableList.of());

    /**
     * Empty body; it implicitly calls ListCommon's no-args constructor.
     */
    @SuppressWarnings("unused")
    private PrivilegeListCommon() {
    }

    public PrivilegeListCommon(final int size, final List<PrivilegeCommon> items) {
        super(size, items);
    }
}
