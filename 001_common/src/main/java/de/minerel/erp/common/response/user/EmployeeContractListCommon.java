/*
 * List response of a user's employee contracts. Its public no-args constructor also lets outside
 * code create it empty.
 */
package de.minerel.erp.common.response.user;

import de.lanneria.common.response.ListCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema(description = "Employee Contracts of a User")
public class EmployeeContractListCommon extends ListCommon<EmployeeContractCommon> {

    public EmployeeContractListCommon() {
        super();
    }

    /**
     * Forwards size and items unchanged to ListCommon.
     */
    public EmployeeContractListCommon(final int size, final List<EmployeeContractCommon> items) {
        super(size, items);
    }
}
