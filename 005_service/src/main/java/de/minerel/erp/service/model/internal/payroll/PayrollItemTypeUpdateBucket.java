/*
 * Immutable bundle pairing a payroll item type with the update request for it and the contract,
 * SBS value type and enum values resolved from that request. The generated of() throws
 * NullPointerException for any @NonNull field passed as null.
 */
package de.minerel.erp.service.model.internal.payroll;

import de.minerel.erp.common.request.generic.PayrollItemTypeUpdateRequest;
import de.minerel.erp.service.model.internal.employee.payroll.EWageTypeCalculationResultType;
import de.minerel.erp.service.model.jpa.employee.contract.LaborUnionContract;
import de.minerel.erp.service.model.jpa.employee.payroll.EPayrollItemUnit;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollItemType;
import de.minerel.erp.service.service.calculator.wagetype.EWageType;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.Value;

/**
 * A payroll item type change with the referenced contract, SBS value type and enums resolved.
 */
@Value
@AllArgsConstructor(staticName = "of")
public class PayrollItemTypeUpdateBucket {

    @NonNull
    PayrollItemType payrollItemType;
    @NonNull
    PayrollItemTypeUpdateRequest request;
    /**
     * The generated of() does no null check for this field or for sbsValuePayrollItemType; every
     * other field is checked.
     */
    @Nullable
    LaborUnionContract laborUnionContract;
    @Nullable
    PayrollItemType sbsValuePayrollItemType;
    @NonNull
    EPayrollItemUnit payrollItemUnit;
    @NonNull
    EWageType wageType;
    /**
     * Two separate result types are kept: one for the print and one for the SBS value.
     */
    @NonNull
    EWageTypeCalculationResultType printWageTypeCalculationResultType;
    @NonNull
    EWageTypeCalculationResultType sbsWageTypeCalculationResultType;
}
