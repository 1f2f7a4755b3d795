/*
 * Extends the PageCommon paging fields with two statistic lists. Lombok adds accessors, a toString
 * and equality that include the PageCommon part, so two pages differ if either their paging or
 * their statistics differ.
 */
package de.minerel.erp.common.response.employee.payroll;

import de.lanneria.common.response.PageCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A page of payroll months with the release statistics per cost center and per labor union
 * contract.
 */
@Schema(description = "A Page of Payroll Months")
@Getter
@Setter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class PayrollMonthPageCommon extends PageCommon<PayrollMonthCommon> {

    /**
     * Null when built with the no-arg constructor or when the caller passes null.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Released Payroll Months per Cost Center")
    private PayrollMonthBusinessUnitStatisticsCommon businessUnitStatistics;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Released Payroll Months per Labor Union Contract")
    private PayrollMonthLaborUnionContractStatisticsCommon laborUnionContractStatistics;

    /**
     * Leaves paging to PageCommon's defaults and both statistics null.
     */
    public PayrollMonthPageCommon() {
        super();
    }

    public PayrollMonthPageCommon(final int page, final int size, final int totalPages, final long totalElements,
                                  final List<PayrollMonthCommon> items,
                                  final PayrollMonthBusinessUnitStatisticsCommon businessUnitStatistics,
                                  final PayrollMonthLaborUnionContractStatisticsCommon laborUnionContractStatistics) {
        // The paging values go to PageCommon first, as a superclass call must; the two statistics
        // are then stored by reference, not copied.
        super(page, size, totalPages, totalElements, items);
        this.businessUnitStatistics = businessUnitStatistics;
        this.laborUnionContractStatistics = laborUnionContractStatistics;
    }
}
