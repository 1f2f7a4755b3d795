/*
 * Wraps attendances in the ListCommon response shape; code outside the class builds it only
 * through the sized constructor.
 */
package de.minerel.erp.common.response.employee.attendance;

import de.lanneria.common.response.ListCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema(description = "List of Attendances")
public class AttendancesListCommon extends ListCommon<AttendanceCommon> {

    /**
     * Private and never called in code, hence the suppressed warning.
     */
    @SuppressWarnings("unused")
    private AttendancesListCommon() {
    }

    public AttendancesListCommon(final int size, final List<AttendanceCommon> items) {
        super(size, items);
    }
}
