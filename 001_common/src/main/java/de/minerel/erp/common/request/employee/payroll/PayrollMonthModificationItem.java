/*
 * Carries the editable parts of one payroll month in a request body: the month's id, free remarks,
 * attendance changes and three lists of payroll item changes. Bean Validation annotations bound
 * the sizes, and Swagger annotations describe the fields for the OpenAPI schema. Lombok @Data
 * generates getters, setters, equals, hashCode and toString.
 */
package de.minerel.erp.common.request.employee.payroll;

import de.minerel.erp.common.request.employee.attendance.AttendanceUpdateItem;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.List;

import javax.annotation.Nullable;

import lombok.Data;

@Data
public class PayrollMonthModificationItem {

    @Schema(accessMode = Schema.AccessMode.READ_WRITE, description = "the id of the payroll month to be updated")
    @NotNull
    private long id;

    @Schema(accessMode = Schema.AccessMode.READ_WRITE, requiredMode = Schema.RequiredMode.REQUIRED, description = "Freeform Comments / Remarks")
    @Size(max = 250)
    private String remarks;

    @Schema(accessMode = Schema.AccessMode.READ_WRITE, requiredMode = Schema.RequiredMode.REQUIRED, description = "Attendances to be updated")
    @Size(max = 250)
    private List<AttendanceUpdateItem> attendances;

    /**
     * The three payroll item lists share one element type and differ only by the kind of item they
     * hold; each may be null.
     */
    @Schema(accessMode = Schema.AccessMode.READ_WRITE, requiredMode = Schema.RequiredMode.REQUIRED, description = "incentive Payroll Items")
    @Nullable
    private List<PayrollItemUpdateItem> incentivePayrollItems;

    @Schema(accessMode = Schema.AccessMode.READ_WRITE, requiredMode = Schema.RequiredMode.REQUIRED, description = "auxiliary Payroll Items")
    @Nullable
    private List<PayrollItemUpdateItem> auxiliaryWagePayrollItems;

    @Schema(accessMode = Schema.AccessMode.READ_WRITE, requiredMode = Schema.RequiredMode.REQUIRED, description = "Wage Account Payroll Items")
    @Nullable
    private List<PayrollItemUpdateItem> wageAccountPayrollItems;

}
