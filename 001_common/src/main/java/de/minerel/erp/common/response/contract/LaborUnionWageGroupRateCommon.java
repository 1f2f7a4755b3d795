/*
 * One wage rate of a wage group: an hourly amount as BigDecimal, valid between two dates, with its
 * group id, reference id and name; equality and toString include inherited state.
 */
package de.minerel.erp.common.response.contract;

import de.minerel.erp.common.response.EntityBaseCommon;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class LaborUnionWageGroupRateCommon extends EntityBaseCommon {

    private Long laborUnionWageGroupId;

    private String referenceId;

    private String name;

    private LocalDate validBegin;

    private LocalDate validEnd;

    private BigDecimal wageRatePerHour;

}
