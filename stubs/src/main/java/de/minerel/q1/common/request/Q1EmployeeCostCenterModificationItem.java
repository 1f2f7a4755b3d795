/*
 * Stands in for the cost center item of the outside Q1 service's client library (de.minerel.q1.common), which can't
 * be had here. Members are the ones Q1Mapper sets.
 */
package de.minerel.q1.common.request;

import java.time.LocalDate;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Q1EmployeeCostCenterModificationItem {

    private Long id;
    private String costCenter;
    private LocalDate validFromDate;
    private LocalDate validToDate;
}
