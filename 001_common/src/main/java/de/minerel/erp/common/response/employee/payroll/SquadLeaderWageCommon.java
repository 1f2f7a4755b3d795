package de.minerel.erp.common.response.employee.payroll;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.LocalDate;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One day an employee worked under the squad leader, with the employee and cost center the
 * squad leader wage comes from.
 */
@Schema(description = "A Squad Leader Wage")
@Data
@NoArgsConstructor
@AllArgsConstructor(staticName = "of")
public class SquadLeaderWageCommon {

    /**
     * of() takes the fields in this order: id, personal number, full name, cost center, date. One
     * instance stands for one day.
     */
    private Long fromEmployeeId;
    private Integer fromEmployeePersonalNumber;
    private String fromEmployeeFullName;
    private String fromEmployeeCostCenter;
    private LocalDate date;
}
