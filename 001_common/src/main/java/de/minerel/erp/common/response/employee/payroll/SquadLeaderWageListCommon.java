/*
 * Wraps squad leader wages in the ListCommon response shape; WagesAssignedToPayrollCommon holds
 * one as its flat list of these wages.
 */
package de.minerel.erp.common.response.employee.payroll;

import de.lanneria.common.response.ListCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema(description = "Squad Leader Wages")
public class SquadLeaderWageListCommon extends ListCommon<SquadLeaderWageCommon> {

    public SquadLeaderWageListCommon() {
        super();
    }

    /**
     * Count and items go to ListCommon unchanged.
     */
    public SquadLeaderWageListCommon(final int size, final List<SquadLeaderWageCommon> items) {
        super(size, items);
    }
}
