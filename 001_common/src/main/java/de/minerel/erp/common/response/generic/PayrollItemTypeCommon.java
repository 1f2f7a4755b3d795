/*
 * Lombok's @Data supplies accessors and a toString, and its equality, with callSuper, also
 * compares the EntityBaseCommon part.
 */
package de.minerel.erp.common.response.generic;

import de.minerel.erp.common.response.EntityBaseCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * A payroll item type: how its wage is calculated, printed on the slip and exported to SBS.
 */
@Schema(allOf = EntityBaseCommon.class, description = "A Payroll Item Type")
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class PayrollItemTypeCommon extends EntityBaseCommon {

    /**
     * The labor union contract appears as a flattened id and name pair rather than a nested
     * object.
     */
    private Long laborUnionContractId;
    private String laborUnionContractName;
    private String name;
    private String unit;
    private BigDecimal value;
    private String description;
    /**
     * The flags are Boolean objects, so each can be null as well as true or false.
     */
    private Boolean flagDeductFromWage;
    private Boolean flagVisibleInSelection;
    private String wageType;
    private Integer wageTypeNumber;
    private Integer sequentialNumber;
    /**
     * These two are plain strings; nothing here limits them to a fixed set of values.
     */
    private String sbsExportWageTypeCalculationResultType;
    private String printWageTypeCalculationResultType;
    private Boolean flagPrintTimes;
    private Boolean flagPrintFactor;
    private Boolean flagPrintValue;
    private Boolean flagSBSExportTimes;
    private Boolean flagSBSExportFactor;
    private Boolean flagSBSExportValue;
    private Boolean flagRemarksMandatory;
    private Boolean flagProjectMandatory;
    /**
     * Points to another payroll item type by id and name.
     */
    private Long sbsValuePayrollItemTypeId;
    private String sbsValuePayrollItemTypeName;
}
