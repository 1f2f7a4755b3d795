/*
 * Names several payroll months and one print template to print them as one batch; both fields are
 * @NotNull, but an empty set still passes, and the Set drops duplicate ids.
 */
package de.minerel.erp.common.request.employee.payroll;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import java.util.Set;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PayrollMonthBatchPrintRequest {
    @Schema(description = "Payroll Month Ids")
    @NotNull
    private Set<Long> payrollMonthIds;

    @Schema(description = "Printing Template", example = "PAYSLIP")
    @NotNull
    private String template;
}
