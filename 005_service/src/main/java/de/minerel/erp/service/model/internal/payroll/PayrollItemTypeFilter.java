package de.minerel.erp.service.model.internal.payroll;

import de.minerel.erp.service.model.jpa.employee.contract.LaborUnionContract;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.Value;

/**
 * A page of payroll item types: all of them, or only those visible for the given labor union
 * contracts.
 */
@Value
@AllArgsConstructor(staticName = "of")
public class PayrollItemTypeFilter {

    int page;
    int size;
    boolean all;
    /**
     * Required even when all is set; pass an empty iterable instead of null.
     */
    @NonNull
    Iterable<LaborUnionContract> laborUnionContracts;
}
