/*
 * Flat, validated body for a payroll item type; Lombok @Data generates accessors, equals, hashCode
 * and toString over all fields.
 */
package de.minerel.erp.common.request.generic;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.math.BigDecimal;

import javax.annotation.Nullable;

import lombok.Data;

/**
 * Request body for creating or changing a payroll item type; unit, wage type and the two
 * calculation result types are given by their constant names.
 */
@Schema(description = "Payroll Item Type Update Request")
@Data
public class PayrollItemTypeUpdateRequest {

    @Nullable
    private Long laborUnionContractId;

    @Nullable
    private Long sbsValuePayrollItemTypeId;

    @NotNull
    @Size(max = 250)
    private String name;

    @Size(max = 4000)
    private String description;

    private BigDecimal value;

    /**
     * These four strings must be present, but their contents are not checked against any allowed
     * names here.
     */
    @NotNull
    private String unit;

    @NotNull
    private String wageType;

    private Integer wageTypeNumber;

    private Integer sequentialNumber;

    @NotNull
    private String sbsExportWageTypeCalculationResultType;

    @NotNull
    private String printWageTypeCalculationResultType;

    /**
     * The flags are Boolean objects, so each may arrive as null, which is distinct from false.
     */
    private Boolean flagVisibleInSelection;
    private Boolean flagDeductFromWage;
    private Boolean flagPrintTimes;
    private Boolean flagPrintFactor;
    private Boolean flagPrintValue;
    private Boolean flagSBSExportTimes;
    private Boolean flagSBSExportFactor;
    private Boolean flagSBSExportValue;
    private Boolean flagRemarksMandatory;
    private Boolean flagProjectMandatory;
}
