/*
 * Mutable holder for one aggregated wage sum, tied to a payroll month, a stage and a project.
 * Lombok generates the accessors, equals, hashCode, toString and both constructors.
 */
package de.minerel.erp.service.model.internal.employee.payroll;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * <b>Das ist kein Payroll und keine vollständige Abrechnung - es sind AGG Summen</b>
 * <br>
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AggPaidWage {

    /**
     * The all-args constructor takes the fields in declaration order, so reordering or removing a
     * field here changes every positional constructor call.
     */
    private Long payrollMonthId;
    @Deprecated(forRemoval = true)
    private String quotationNumber;
    private Long stageId;
    private String stageNumber;
    private Integer stageVersion;
    private String stageAlias;
    private String projectName;
    private String projectReferenceId;
    private LocalDate accountingMonth;
    private BigDecimal value;

}
